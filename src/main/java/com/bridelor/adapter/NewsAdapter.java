/*
 * Binds a list of news items to RecyclerView rows, one row_news layout per item, filling in its
 * title, content and date text. A caller swaps the entire list with setItems, which redraws every
 * row. NewsHolder finds the three TextViews once when a row is created, so onBindViewHolder only
 * sets their text each time a row is reused.
 */
package com.bridelor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridelor.R;
import com.bridelor.models.NewsModel;

import java.util.ArrayList;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsHolder> {

    private final LayoutInflater mInflater;
    /**
     * Starts as an empty list, so the view shows no rows until setItems is called.
     */
    private ArrayList<NewsModel> mItems = new ArrayList<>();

    public NewsAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setItems(ArrayList<NewsModel> items) {
        // The caller's list is kept as given rather than copied, so later changes to it show up at
        // the next bind. Passing null would make getItemCount throw.
        mItems = items;
        // A full refresh rather than per-item notifications, so any number of items may be added
        // or removed in one call.
        notifyDataSetChanged();
    }

    @Override
    public NewsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets the row take its layout params from the
        // RecyclerView, while leaving the attaching to RecyclerView itself.
        return new NewsHolder(mInflater.inflate(R.layout.row_news, parent, false));
    }

    @Override
    public void onBindViewHolder(NewsHolder holder, int position) {
        NewsModel news = mItems.get(position);
        holder.mTitle.setText(news.getTitle());
        holder.mContent.setText(news.getContent());
        holder.mDate.setText(news.getDate());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class NewsHolder extends RecyclerView.ViewHolder {

        private final TextView mTitle;
        private final TextView mContent;
        private final TextView mDate;

        public NewsHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.news_title);
            mContent = (TextView) itemView.findViewById(R.id.news_content);
            mDate = (TextView) itemView.findViewById(R.id.news_date);
        }
    }
}
