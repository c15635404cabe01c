/*
 * Shows the installed app version next to an available update, described by a JSON string in the
 * "obj" intent extra, and chooses between a beta and a release channel. onCreate loads a banner ad
 * and calls update once to fill in the labels. The download button calls update again with
 * showMirrors set. For a beta this opens the beta URL directly; for a release it lists the mirrors
 * in a dialog. update parses the extra again on each call.
 */
package com.bridelor.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bridelor.R;
import com.bridelor.helpers.AdHelper;

import java.util.LinkedHashMap;

public class UpdateActivity extends BrideLorBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        AdHelper adHelper = new AdHelper(this);
        adHelper.loadBanner((FrameLayout) findViewById(R.id.adview));

        findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update(true);
            }
        });

        update(false);
    }

    /**
     * Channel choice, with installed code 10, version 11 and beta_code 12: when the beta_check
     * preference is 1, the beta is shown. When it is 0, the release is shown, because 11 exceeds
     * 10. When the installed code is 12 or higher, neither case applies and the update box is
     * hidden.
     */
    private void update(boolean showMirrors) {

        final String objString = getIntent().getStringExtra("obj");
        // Beta builds are offered only when this preference equals 1; the default of 0 turns them
        // off.
        final int notifyBeta = sPreferences.getInt("beta_check", 0);
        final Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .create();

        JsonElement jsonElement = gson.fromJson(objString, JsonElement.class);
        JsonObject object = jsonElement.getAsJsonObject();

        final ViewGroup updateBox = (ViewGroup) findViewById(R.id.update_box);
        final TextView currentVersion = (TextView) findViewById(R.id.current_version);
        final TextView updateVersion = (TextView) findViewById(R.id.update_version);
        final TextView updateChannel = (TextView) findViewById(R.id.update_channel);

        try {

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion.setText(String.valueOf(pInfo.versionName));

            final int installedCode = pInfo.versionCode;
            // The version codes arrive as JSON strings and are parsed as integers before being
            // compared with the installed versionCode.
            final int lastCode = Integer.parseInt(object.get("version").getAsString());
            final int betaCode = Integer.parseInt(object.get("beta_code").getAsString());

            // Besides the preference check, the beta code must be higher than both the release
            // code and the installed code.
            if (lastCode < betaCode && notifyBeta == 1 && betaCode > installedCode) {

                updateVersion.setText(object.get("beta_version_name").getAsString());
                updateChannel.setText(getString(R.string.beta));

                if (showMirrors) {

                    final String url = object.get("beta_url").getAsString();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            } else if (lastCode > installedCode) {

                updateVersion.setText(object.get("version_name").getAsString());
                updateChannel.setText(getString(R.string.release));

                if (showMirrors)
                    showReleaseDownloadDialog(object);
            } else
                updateBox.setVisibility(View.GONE);

        } catch (PackageManager.NameNotFoundException ex) {

        }
    }

    /**
     * Builds the mirror chooser from the "mirrors" array; each entry must have a title and a url.
     */
    private void showReleaseDownloadDialog(JsonObject object) {


        final JsonArray mirrorsArray = object.getAsJsonArray("mirrors");
        // Maps titles to URLs in array order for the click handler. If two mirrors share a title,
        // the later url replaces the earlier one, so both items open it.
        final LinkedHashMap<String, String> urls = new LinkedHashMap<>();
        final String[] items = new String[mirrorsArray.size()];

        for (int i = 0; i < mirrorsArray.size(); i++) {

            JsonObject mirror = mirrorsArray.get(i).getAsJsonObject();
            urls.put(mirror.get("title").getAsString(), mirror.get("url").getAsString());
            items[i] = mirror.get("title").getAsString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.choose_mirror));

        // An empty array shows a no-mirrors message instead of a list.
        if (items.length > 0) {

            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String url = urls.get(items[which]);

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
        } else
            builder.setMessage(getString(R.string.no_mirrors));

        // The positive button carries the cancel label and only closes the dialog.
        builder.setPositiveButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }
}
