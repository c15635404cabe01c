/*
 * Lists the JSON files in the app's BrideLor/exports folder and writes new account exports there.
 * Setup waits for write-storage permission (request code 112); if it is refused, the activity
 * closes. An export reads every stored Google and PTC account, with its group, into one JSON
 * object. That object is written to a new timestamped file on the controller's worker thread. The
 * file is then added to the list on the UI thread.
 */
package com.bridelor.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.bridelor.BrideLorController;
import com.bridelor.R;
import com.bridelor.adapter.ImportExportAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class ImportExportActivity extends BrideLorBaseActivity implements View.OnClickListener {

    private ImportExportAdapter mAdapter;
    private FloatingActionsMenu mMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_export);

        boolean hasPermission = ContextCompat.checkSelfPermission(ImportExportActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // Views and listeners are only set up once permission is held, either here or in
        // onRequestPermissionsResult.
        if (!hasPermission) {
            ActivityCompat.requestPermissions(ImportExportActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
        } else {
            setupViews();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 112: {
                // An empty grantResults array, which happens when the request is interrupted,
                // counts as a refusal and closes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupViews();
                } else {
                    finish();
                }
            } break;
        }
    }

    private void setupViews() {
        File brideLorBaseFolder = new File(getExternalFilesDir(null).getAbsolutePath()+"/BrideLor");
        if(!brideLorBaseFolder.exists()) {
            // mkdir creates a single level only, so the base folder has to exist before the
            // exports folder below it is made.
            brideLorBaseFolder.mkdir();
        }

        File importExportFolder = new File(brideLorBaseFolder.getAbsolutePath()+"/exports");
        if(!importExportFolder.exists()) {
            importExportFolder.mkdir();
        }

        ArrayList<File> items = new ArrayList<>();
        Collections.addAll(items, importExportFolder.listFiles());

        // Orders files by last-modified time, oldest first, so the newest export ends up at the
        // bottom of the list.
        Collections.sort(items, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        });

        // The "no items" view is hidden only when files exist; with an empty folder it stays
        // visible until the first export succeeds.
        if(!items.isEmpty()) {
            findViewById(R.id.no_items).setVisibility(View.GONE);
        }
        mMenu = (FloatingActionsMenu)findViewById(R.id.btn_add_export_import);

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ImportExportAdapter(items);
        recyclerView.setAdapter(mAdapter);

        findViewById(R.id.btn_export_accounts).setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_export_accounts: {
            mMenu.collapse();

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

            BrideLorController.getInstance().scheduleWork(new Runnable() {
                @Override public void run() {
                    // Groups are stored separately, keyed by the same username that is the key in
                    // the account stores. An account with no group reads as the empty string.
                    SharedPreferences groupPrefs = ImportExportActivity.this.getSharedPreferences("account_groups", Context.MODE_PRIVATE);
                    JsonObject result = new JsonObject();
                    SharedPreferences googleAccts = getSharedPreferences("geacct", Context.MODE_PRIVATE);
                    SharedPreferences ptcAccts =  getSharedPreferences("ptcacct", Context.MODE_PRIVATE);

                    JsonArray googleArray = new JsonArray();
                    JsonArray ptcArray = new JsonArray();
                    // In each account store the key is the username and the value is the password;
                    // any value that is not a String would throw ClassCastException at the cast.
                    for(Map.Entry<String, ?> entry : googleAccts.getAll().entrySet()) {
                        String group = groupPrefs.getString(entry.getKey(), "");
                        JsonObject object = new JsonObject();
                        object.addProperty("u", entry.getKey());
                        object.addProperty("p", (String) entry.getValue());
                        // Google entries always get a "g" property, set to "" when the account has
                        // no group. The second addProperty below replaces it with the same value.
                        object.addProperty("g", groupPrefs.getString(entry.getKey(), ""));
                        if(!group.isEmpty()) {
                            object.addProperty("g", group);
                        }
                        googleArray.add(object);
                    }
                    for(Map.Entry<String, ?> entry : ptcAccts.getAll().entrySet()) {
                        String group = groupPrefs.getString(entry.getKey(), "");
                        JsonObject object = new JsonObject();
                        object.addProperty("u", entry.getKey());
                        object.addProperty("p", (String) entry.getValue());
                        // PTC entries carry "g" only when a group is set, so a PTC entry has
                        // either two or three properties.
                        if(!group.isEmpty()) {
                            object.addProperty("g", group);
                        }
                        ptcArray.add(object);
                    }
                    // The resulting shape is
                    // {"google":[{"u","p","g"}...],"ptc":[{"u","p"[,"g"]}...]}.
                    result.add("google", googleArray);
                    result.add("ptc", ptcArray);

                    File brideLorBaseFolder = new File(getExternalFilesDir(null).getAbsolutePath()+"/BrideLor");
                    File importExportFolder = new File(brideLorBaseFolder.getAbsolutePath()+"/exports");
                    FileWriter fileWriter;

                    try {
                        // Naming files by the current time in milliseconds gives each export its
                        // own name, for example acct_1700000000000.json.
                        final File f = new File(importExportFolder.getAbsolutePath()+"/acct_"+System.currentTimeMillis()+".json");
                        f.createNewFile();
                        f.setWritable(true);
                        fileWriter = new FileWriter(f);
                        try {
                            fileWriter.write(result.toString());
                            fileWriter.flush();
                        } finally {
                            // close runs in finally, so the file handle is released even when
                            // write or flush throws. The IOException still reaches the catch
                            // below.
                            fileWriter.close();
                        }
                        // Holds the progress dialog up for two seconds after the write finishes,
                        // before the list is updated.
                        try {Thread.sleep(2000);} catch(InterruptedException ignored){}
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                progressDialog.dismiss();
                                // Adds the new file to the adapter directly instead of rescanning
                                // the folder.
                                mAdapter.addItem(f);
                                findViewById(R.id.no_items).setVisibility(View.GONE);
                            }
                        });
                    } catch(IOException ex) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                progressDialog.dismiss();
                                new AlertDialog.Builder(ImportExportActivity.this)
                                    .setTitle(getString(R.string.bridelor_hey))
                                    .setMessage(getString(R.string.something_went_wrong))
                                    .setPositiveButton(getString(android.R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // After a failed export, pressing OK closes the
                                                // whole activity, not just the dialog.
                                                finish();
                                            }
                                    }).show();
                            }
                        });
                    }
                }
            });

        } break;
        }
    }

    @Override public void onBackPressed() {
        // The first back press only closes an open floating menu; a second press leaves the
        // activity.
        if(mMenu.isExpanded()) {
            mMenu.collapse();
            return;
        }
        super.onBackPressed();
    }
}
