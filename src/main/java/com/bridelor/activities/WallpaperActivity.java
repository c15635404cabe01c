/*
 * Downloads a wallpaper list as JSON and shows it in a grid. A progress dialog that cannot be
 * cancelled covers the request, which goes to the "wallpapers_url" preference or to a built-in
 * default. The Ion callback dismisses that dialog first. It then either shows an error alert,
 * whose dismissal closes the activity, or fills a RecyclerView with WallpaperAdapter items built
 * from the response.
 */
package com.bridelor.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.bridelor.R;
import com.bridelor.Utils;
import com.bridelor.adapter.WallpaperAdapter;
import com.bridelor.widgets.GridAutofitLayoutManager;

import java.util.ArrayList;

public class WallpaperActivity extends BrideLorBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bridelor_recycler);

        final ProgressDialog progressDialog = new ProgressDialog(this);
        // With both ways of cancelling turned off, the dialog stays on screen until the callback
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        Ion.with(this)
                .load(sPreferences.getString("wallpapers_url", "http://203.0.113.10/wallpapers.json"))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        progressDialog.dismiss();

                        // A non-null exception means the request failed, and result is not used in
                        // that branch.
                        if (e != null) {
                            Utils.log(e.toString());
                            new AlertDialog.Builder(WallpaperActivity.this)
                                    .setTitle(getString(R.string.bridelor_hey))
                                    .setMessage(getString(R.string.error_wallpaper))
                                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            finish();
                                        }
                                    })
                                    .show();
                        } else {
                            JsonArray wallpapersArray = result.getAsJsonArray("wallpapers");
                            ArrayList<WallpaperAdapter.Wallpaper> wallpapers = new ArrayList<>();
                            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
                            // The layout manager receives a width of 150 dp converted to pixels.
                            recyclerView.setLayoutManager(new GridAutofitLayoutManager(WallpaperActivity.this, Utils.dpToPx(150)));

                            // Each entry must be an object whose "t" string becomes thumb and
                            // whose "f" string becomes url. The list keeps the order of the array.
                            for (int i = 0; i < wallpapersArray.size(); i++) {
                                JsonObject wallObj = wallpapersArray.get(i).getAsJsonObject();
                                WallpaperAdapter.Wallpaper wallpaper = new WallpaperAdapter.Wallpaper();
                                wallpaper.thumb = wallObj.get("t").getAsString();
                                wallpaper.url = wallObj.get("f").getAsString();
                                wallpapers.add(wallpaper);
                            }


                            // The adapter is set only after every entry is parsed, so an empty
                            // array gives an empty grid.
                            recyclerView.setAdapter(new WallpaperAdapter(wallpapers));
                        }
                    }
                });
    }
}
