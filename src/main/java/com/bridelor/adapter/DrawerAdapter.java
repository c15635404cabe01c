/*
 * Builds drawer rows from DrawerModel items in three layouts: divider, preference switch and
 * tappable entry. getItemViewType picks the layout from each model: an item with an intent, or
 * labelled as a follow-on-Facebook or follow-on-Twitter entry, is a tappable row (2). Otherwise an
 * item with a preference key is a switch row (1), and anything else is a divider (0). The holder
 * then branches on the inflated root view's id rather than on the view type, so a view matching
 * neither case gets no fields or listeners. Taps close the drawer and either start the item's
 * intent or open a social page. Switches store 1 or 0 in "prefs" under the item's preference key.
 */
package com.bridelor.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bridelor.BrideLorController;
import com.bridelor.R;
import com.bridelor.Utils;
import com.bridelor.activities.BrideLorBaseActivity;
import com.bridelor.models.DrawerModel;

import java.util.ArrayList;

/**
 * Adapter for BrideLor's drawer.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerHolder> {
    /**
     * Used to resolve the follow-label strings when choosing each row's view type.
     */
    private final Context mContext;
    private final ArrayList<DrawerModel> mDrawerItems = new ArrayList<>();

    public DrawerAdapter(Context context, ArrayList<DrawerModel> drawerItems) {
        this.mContext = context;
        // Copies the items into this adapter's own list, so later changes to the caller's list are
        // not shown.
        this.mDrawerItems.addAll(drawerItems);
    }

    @Override
    public DrawerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_drawer_divider, parent, false);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_drawer_prefs, parent, false);
                break;
            // The default sits with case 2, so any unknown view type falls through to the normal
            // tappable row.
            default:
            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_drawer, parent, false);
                break;
        }

        return new DrawerHolder(v, this);
    }

    @Override
    public void onBindViewHolder(DrawerHolder holder, int position) {
        holder.bindModel(mDrawerItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mDrawerItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        DrawerModel item = mDrawerItems.get(position);
        // Example: intent null and label equal to the follow-on-Facebook string gives 2; intent
        // null, label null and no preference gives 0; intent null, another label and a preference
        // key gives 1.
        if (item.getIntent() == null && (item.getLabel() == null ||
                (!item.getLabel().equals(mContext.getString(R.string.bridelor_follow_facebook)) &&
                        !item.getLabel().equals(mContext.getString(R.string.bridelor_follow_twitter))))) {
            if (mDrawerItems.get(position).getPreference() == null) {
                type = 0;
            } else {
                type = 1;
            }
        } else {
            type = 2;
        }
        return type;
    }

    public static class DrawerHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        private DrawerModel mModel;
        private TextView mLabel;
        private ImageView mIcon;
        private Switch mSwitch;
        private DrawerAdapter mAdapter;
        private SharedPreferences mPrefs;

        public DrawerHolder(View itemView, DrawerAdapter adapter) {
            super(itemView);
            mAdapter = adapter;
            // Fields are found by the root view's id; a root with another id leaves all of them
            // null and attaches no listener.
            switch (itemView.getId()) {
                case R.id.row_drawer:
                    mLabel = (TextView) itemView.findViewById(R.id.row_drawer_label);
                    mIcon = (ImageView) itemView.findViewById(R.id.row_drawer_icon);
                    itemView.setOnClickListener(this);
                    break;
                case R.id.row_drawer_prefs:
                    mLabel = (TextView) itemView.findViewById(R.id.row_drawer_label);
                    mSwitch = (Switch) itemView.findViewById(R.id.row_drawer_switch);
                    mSwitch.setOnCheckedChangeListener(this);
                    break;
            }
            // Shared by bindModel and onCheckedChanged, which both read and write int values keyed
            // by the model's preference.
            mPrefs = itemView.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        }

        public void bindModel(DrawerModel model) {
            mModel = model;
            switch (itemView.getId()) {
                case R.id.row_drawer:
                    mLabel.setText(mModel.getLabel());
                    mIcon.setImageResource(mModel.getIcon());
                    break;
                case R.id.row_drawer_prefs:
                    mLabel.setText(mModel.getLabel());
                    // The overlay switch shows as on only when both the stored value and
                    // "support_us" are 1, with "support_us" defaulting to 1 when unset; overlay 1
                    // with support_us 0 shows off.
                    if (mModel.getPreference().equals("overlay")) {
                        mSwitch.setChecked(mPrefs.getInt(mModel.getPreference(), mModel.getDefaultValue()) == 1 && mPrefs.getInt("support_us", 1) == 1);
                    } else {
                        // Switch rows always carry a preference key, since getItemViewType only
                        // gives type 1 to models whose preference is non-null.
                        mSwitch.setChecked(mPrefs.getInt(mModel.getPreference(), mModel.getDefaultValue()) == 1);
                    }
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // A tap on a row with a null label is ignored, and the drawer stays open.
            if (mModel.getLabel() != null) {
                // Closes the drawer only when the controller has a drawer activity with a drawer
                // layout; otherwise the action still runs.
                if (BrideLorController.getInstance().getBrideLorActivity() != null && BrideLorController.getInstance().getBrideLorActivity().getDrawerLayout() != null) {
                    BrideLorController.getInstance().getBrideLorActivity().getDrawerLayout().closeDrawer(Gravity.LEFT);
                }
                if (mModel.getIntent() != null) {
                    // The disconnect entry asks first; on yes it starts the intent, sets the
                    // start-services flag and finishes the host, which requires the row's context
                    // to be an Activity.
                    if (mModel.getLabel().equals(this.itemView.getContext().getString(R.string.bridelor_disconnect))) {
                        new AlertDialog.Builder(itemView.getContext()).setTitle(itemView.getContext().getString(R.string.bridelor_disconnect))
                                .setMessage(itemView.getContext().getString(R.string.bridelor_disconnect_confirmation))
                                .setPositiveButton(itemView.getContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        itemView.getContext().startActivity(mModel.getIntent());
                                        BrideLorBaseActivity.sShouldStartServices = true;
                                        ((Activity) itemView.getContext()).finish();
                                    }
                                }).setNegativeButton(itemView.getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    } else {
                        v.getContext().startActivity(mModel.getIntent());
                    }
                } else if (mModel.getLabel().equals(itemView.getContext().getString(R.string.bridelor_follow_facebook))) {
                    try {
                        // getPackageInfo throws when the app is not installed, and the catch then
                        // opens the web page instead.
                        itemView.getContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        itemView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000")));
                    } catch (Exception e) {
                        itemView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage")));
                    }
                } else if (mModel.getLabel().equals(itemView.getContext().getString(R.string.bridelor_follow_twitter))) {
                    try {
                        // Starting the app scheme throws when no activity handles it, and the
                        // catch falls back to the web address.
                        itemView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=ExampleApp")));
                    } catch (Exception e) {
                        itemView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/ExampleApp")));
                    }
                }
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // bindModel's setChecked also reaches this handler whenever it flips the switch, with
            // mModel already pointing at the newly bound item.
            if (mModel.getPreference().equals("overlay")) {
                // Nothing is stored when the overlay permission check returns false.
                if (Utils.checkOverlayPermission(buttonView.getContext())) {
                    // With "support_us" unset (default 1) the choice is stored; any other value
                    // shows the lock dialog and stores nothing.
                    if (mPrefs.getInt("support_us", 1) == 1) {
                        mPrefs.edit().putInt(mModel.getPreference(), isChecked ? 1 : 0).apply();
                    } else {
                        new AlertDialog.Builder(buttonView.getContext()).setTitle(buttonView.getContext().getString(R.string.bridelor_overlay))
                                .setMessage(buttonView.getContext().getString(R.string.bridelor_support_us_lock))
                                .setPositiveButton(buttonView.getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            } else if (mModel.getPreference().equals("notifications")) {
                // The broadcast goes out before the new value is written to the preferences.
                buttonView.getContext().sendBroadcast(new Intent("action_notifications_settings_changed"));
                mPrefs.edit().putInt(mModel.getPreference(), isChecked ? 1 : 0).apply();
            } else {
                mPrefs.edit().putInt(mModel.getPreference(), isChecked ? 1 : 0).apply();
            }
        }
    }
}
