/*
 * Lists export files, shows each one's type and last-modified time, and on tap offers import or
 * delete. Import parses the file as JSON through Ion and hands the writes to scheduleWork. That
 * work puts each account into "geacct" or "ptcacct", keyed by user name with the password as
 * value, and its group into "account_groups". It then posts a result dialog back through the row's
 * view. Delete removes the row from the adapter's list first and then deletes the file from disk.
 * The adapter keeps the caller's list object itself, so addItem and remove change that list and
 * notify the single affected position.
 */
package com.bridelor.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.bridelor.BrideLorController;
import com.bridelor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Adapter for displaying Import/Export items.
 */
public class ImportExportAdapter extends RecyclerView.Adapter<ImportExportAdapter.ImportExportHolder> {
    /**
     * The caller's list itself, not a copy; changes made here are seen by the caller and the other
     * way round.
     */
    private final ArrayList<File> mItems;

    public ImportExportAdapter(ArrayList<File> items) {
        mItems = items;
    }

    @Override
    public ImportExportHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImportExportHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.row_import_export, parent, false));
    }

    @Override
    public void onBindViewHolder(ImportExportHolder holder, int position) {
        holder.bindModel(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void addItem(File item) {
        mItems.add(item);
        // After the add, the new file sits at the last index, size minus one, which is the
        // position reported as inserted.
        notifyItemInserted(mItems.size() - 1);
    }

    public void remove(File file) {
        // The position must be read before removal, because afterwards the file is no longer in
        // the list to be found.
        int pos = mItems.indexOf(file);
        mItems.remove(file);
        notifyItemRemoved(pos);
    }

    public static class ImportExportHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImportExportAdapter mAdapter;
        private File mModel;
        public TextView mType;
        public TextView mLastModified;
        public View mHandler;

        /**
         * Only the handler view takes clicks, not the whole row.
         */
        public ImportExportHolder(ImportExportAdapter adapter, View itemView) {
            super(itemView);
            mAdapter = adapter;
            mHandler = itemView.findViewById(R.id.handler);
            mType = (TextView) itemView.findViewById(R.id.type);
            mLastModified = (TextView) itemView.findViewById(R.id.date);
            mHandler.setOnClickListener(this);
        }

        public void bindModel(File model) {
            mModel = model;
            // Only names containing "acct_" set the type label; other names leave mType as it
            // already was.
            if (model.getName().contains("acct_")) {
                mType.setText(itemView.getContext().getString(R.string.accounts));
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(model.lastModified());
            // Calendar months count from 0, hence the +1; no field is zero-padded, so a minute
            // value of 7 shows as 7, not 07.
            mLastModified.setText((calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + "/" + calendar.get(Calendar.YEAR)
                    + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
        }

        @Override
        public void onClick(View v) {
            // The array order fixes the choice index: 0 imports, 1 deletes.
            final CharSequence[] items = {itemView.getContext().getString(R.string.importit), itemView.getContext().getString(R.string.delete)};
            new AlertDialog.Builder(itemView.getContext()).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            final ProgressDialog progressDialog = new ProgressDialog(itemView.getContext());
                            // The dialog cannot be dismissed by the user; it is closed in the
                            // error branch or in the posted success step.
                            progressDialog.setCancelable(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setMessage(itemView.getContext().getString(R.string.loading));
                            progressDialog.show();
                            // Ion reads the file and parses it into a JsonObject; a read or parse
                            // failure arrives as a non-null e.
                            Ion.with(itemView.getContext()).load(mModel).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, final JsonObject result) {
                                    if (e != null) {
                                        progressDialog.dismiss();
                                        new AlertDialog.Builder(itemView.getContext()).setTitle(itemView.getContext().getString(R.string.bridelor_hey))
                                                .setMessage(itemView.getContext().getString(R.string.something_went_wrong)).setPositiveButton(itemView.getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                    } else {
                                        // The preference writes run inside work handed to
                                        // scheduleWork, and the success dialog is posted back
                                        // afterwards.
                                        BrideLorController.getInstance().scheduleWork(new Runnable() {
                                            @Override
                                            public void run() {
                                                SharedPreferences prefsGe = itemView.getContext().getSharedPreferences("geacct", Context.MODE_PRIVATE);
                                                SharedPreferences prefsPtc = itemView.getContext().getSharedPreferences("ptcacct", Context.MODE_PRIVATE);
                                                SharedPreferences groupsPrefs = itemView.getContext().getSharedPreferences("account_groups", Context.MODE_PRIVATE);
                                                // Expected shape: {"google":[{"u","p","g"}],
                                                // "ptc":[...]}. A missing array counts as empty, and
                                                // an entry without "u" or "p" is skipped. Each "u"
                                                // becomes a key with "p" as its value. An existing
                                                // entry with the same key is overwritten.
                                                JsonArray google = result.has("google") ? result.getAsJsonArray("google") : new JsonArray();
                                                JsonArray ptc = result.has("ptc") ? result.getAsJsonArray("ptc") : new JsonArray();
                                                for (int i = 0; i < google.size(); i++) {
                                                    JsonObject o = google.get(i).getAsJsonObject();
                                                    if (!o.has("u") || !o.has("p")) {
                                                        continue;
                                                    }
                                                    // Each account is written with its own edit and
                                                    // apply.
                                                    prefsGe.edit().putString(o.get("u").getAsString(), o.get("p").getAsString()).apply();
                                                    try {
                                                        // A missing "g" makes get return null, so
                                                        // getAsString throws and the catch leaves any saved
                                                        // group untouched; a non-string value ends the same
                                                        // way.
                                                        String tryGroup = o.get("g").getAsString();
                                                        // An empty group is not stored either, so an account
                                                        // keeps whatever group it already had.
                                                        if (tryGroup != null && !tryGroup.isEmpty()) {
                                                            groupsPrefs.edit().putString(o.get("u").getAsString(), tryGroup).apply();
                                                        }
                                                    } catch (Exception e1) {
                                                        // NO - OP
                                                    }
                                                }
                                                for (int i = 0; i < ptc.size(); i++) {
                                                    JsonObject o = ptc.get(i).getAsJsonObject();
                                                    if (!o.has("u") || !o.has("p")) {
                                                        continue;
                                                    }
                                                    prefsPtc.edit().putString(o.get("u").getAsString(), o.get("p").getAsString()).apply();
                                                    try {
                                                        String tryGroup = o.get("g").getAsString();
                                                        if (tryGroup != null && !tryGroup.isEmpty()) {
                                                            groupsPrefs.edit().putString(o.get("u").getAsString(), tryGroup).apply();
                                                        }
                                                    } catch (Exception e1) {
                                                        // NO - OP
                                                    }
                                                }
                                                // post runs the dialog on the UI thread of the row's
                                                // view once every entry has been written.
                                                itemView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressDialog.dismiss();
                                                        new AlertDialog.Builder(itemView.getContext()).setTitle(itemView.getContext().getString(R.string.bridelor_hey))
                                                                .setMessage(itemView.getContext().getString(R.string.account_imported)).setPositiveButton(itemView.getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        }).show();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            });
                            break;
                        case 1:
                            // The row leaves the list before the file is deleted from disk.
                            mAdapter.remove(mModel);
                            mModel.delete();
                            break;
                    }
                }
            }).show();
        }
    }
}
