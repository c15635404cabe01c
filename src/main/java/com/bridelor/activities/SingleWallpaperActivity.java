/*
 * Shows one wallpaper image and sets it as the device wallpaper when its button is tapped. The
 * image address comes from the launching intent's "wallpaper" extra and is loaded asynchronously
 * by Picasso, which shows the error drawable if the load fails. The button works from whatever
 * drawable the ImageView holds at the moment of the tap, so no second download is made.
 */
package com.bridelor.activities;

import android.app.WallpaperManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bridelor.R;
import com.bridelor.Utils;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class SingleWallpaperActivity extends BrideLorBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_wallpaper);

        final ImageView image = (ImageView) findViewById(R.id.wallpaper_image);
        // Picasso loads into the view off the main thread, so the image may still be empty or
        // loading when the button is pressed; the click handler deals with that case.
        Picasso.with(this).load(getIntent().getStringExtra("wallpaper")).error(R.drawable.error).into(image);

        findViewById(R.id.set_wallpaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Drawable drawable = image.getDrawable();
                // Only a BitmapDrawable can be handed to WallpaperManager here. Any other
                // drawable, such as one shown while the load is still running, skips straight to
                // the failure toast.
                if (drawable instanceof BitmapDrawable) {
                    try {
                        WallpaperManager.getInstance(SingleWallpaperActivity.this).setBitmap(((BitmapDrawable) drawable).getBitmap());
                        Toast.makeText(SingleWallpaperActivity.this, R.string.wallpaper_set, Toast.LENGTH_SHORT).show();
                        // Returning here is what keeps the failure toast from also showing after a
                        // success.
                        return;
                    } catch (IOException e) {
                        // An IOException from setBitmap is logged and then falls through to the
                        // shared failure toast below.
                        Utils.log(e.toString());
                    }
                }
                Toast.makeText(SingleWallpaperActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
