/*
 * Lists wallpaper thumbnails in a RecyclerView and opens SingleWallpaperActivity when a thumbnail
 * is tapped. Each Wallpaper carries a thumbnail URL, which Picasso loads into the row, and a full
 * URL, which is passed on as the "wallpaper" extra.
 */
package com.bridelor.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bridelor.R;
import com.bridelor.activities.SingleWallpaperActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * simple wallpaper images adapter
 */
public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperHolder> {

    private final ArrayList<Wallpaper> mItems;

    public WallpaperAdapter(ArrayList<Wallpaper> items) {
        // Keeps the caller's list itself, not a copy, so edits to it show up here, but the caller
        // must notify the adapter of them.
        mItems = items;
    }

    @Override
    public WallpaperHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.wallpaper, parent, false);
        return new WallpaperHolder(itemView);
    }

    @Override
    public void onBindViewHolder(WallpaperHolder holder, int position) {
        holder.bindModel(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


    public static class WallpaperHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Wallpaper mWallpaper;
        private ImageView mWallpaperImage;

        public WallpaperHolder(View itemView) {
            super(itemView);
            mWallpaperImage = (ImageView) itemView.findViewById(R.id.wallpaper);
            // Only the image view takes clicks, not the rest of the row.
            mWallpaperImage.setOnClickListener(this);
        }

        public void bindModel(Wallpaper wallpaper) {
            mWallpaper = wallpaper;
            // Picasso shows the placeholder while loading and the error drawable if the load
            // fails, so a row is never left empty.
            Picasso.with(itemView.getContext())
                    .load(wallpaper.thumb)
                    .error(R.drawable.error)
                    .placeholder(R.drawable.placeholder)
                    .into(mWallpaperImage);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), SingleWallpaperActivity.class);
            intent.putExtra("wallpaper", mWallpaper.url);
            v.getContext().startActivity(intent);
        }
    }

    /**
     * Plain data holder; both fields are public and are filled in by whoever builds the list.
     */
    public static class Wallpaper {
        public String thumb;
        public String url;
    }
}
