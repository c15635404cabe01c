/*
 * Shows a list of news items loaded as JSON, with a banner ad above or below it. onCreate sets up
 * the recycler and its adapter, requests an ad, then loads the feed asynchronously with Ion from a
 * URL kept in preferences. The callback turns each "news_list" entry into a NewsModel from its
 * title, content and date strings, hides the loading view and passes the list to the adapter.
 */
package com.bridelor.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.bridelor.R;
import com.bridelor.Utils;
import com.bridelor.adapter.NewsAdapter;
import com.bridelor.models.NewsModel;

import java.util.ArrayList;

public class NewsActivity extends BrideLorBaseActivity {

    private RecyclerView mRecycler;
    private LinearLayoutManager mManager;
    private NewsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Sets the open animations for entering this screen.
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        GoogleAnalytics.getInstance(this).enableAutoActivityReports(getApplication());

        setContentView(R.layout.activity_news);

        mRecycler = (RecyclerView) findViewById(R.id.news_recycler);
        mManager = new LinearLayoutManager(this);
        mAdapter = new NewsAdapter(this);
        mRecycler.setLayoutManager(mManager);
        mRecycler.setAdapter(mAdapter);

        AdView adView = (AdView) findViewById(R.id.adView);
        // The request registers one test device id, so that device receives test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("36803C38705E57C624C39B36B11F18A1")
                .build();
        adView.loadAd(adRequest);

        // The URL comes from the "news_url" preference, with the default used when that key is
        // absent.
        Ion.with(this).load(sPreferences.getString("news_url", "http://www.newsfeed.example/json/news.json")).asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        ArrayList<NewsModel> models = new ArrayList<>();
                        Utils.log("receiving news array!");
                        // On failure the error is only logged and models stays empty, so the
                        // adapter gets an empty list. Each entry must carry title, content and
                        // date as strings.
                        if (e == null) {
                            JsonArray newsArray = result.getAsJsonArray("news_list");
                            Utils.log(newsArray.size() + " news found!");
                            for (int i = 0; i < newsArray.size(); i++) {
                                JsonObject newsObj = newsArray.get(i).getAsJsonObject();
                                NewsModel newsModel = new NewsModel(newsObj.get("title").getAsString(), newsObj.get("content").getAsString(), newsObj.get("date").getAsString());
                                models.add(newsModel);
                            }
                        } else {
                            Utils.log(e.toString());
                        }
                        // Runs on both paths, so the loading view always hides once the request
                        // ends.
                        findViewById(R.id.news_loading).setVisibility(View.GONE);
                        mAdapter.setItems(models);
                    }
                });
    }
}
