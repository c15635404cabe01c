/*
 * Shows a checkable list of stored accounts, each with a status color strip and the address of its
 * last scan. The constructor builds the list once from preferences: at most one primary account
 * from "prefs" (the "gemail" value, else "ptcuser"), then every key of "geacct" and then of
 * "ptcacct". Each account gets the group saved under its name in "account_groups". The adapter and
 * every holder share one set of checked account names: holders add or remove names as their boxes
 * change, while the adapter's bulk methods change the set and rebind all rows. Because rows are
 * keyed by name, a name listed twice (for example a primary account that is also a key in
 * "geacct") shows two rows sharing one checked state.
 */
package com.bridelor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.bridelor.BrideLorController;
import com.bridelor.R;
import com.bridelor.Utils;
import com.bridelor.helpers.ClientsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Adapter for advanced accounts
 */
public class AdvancedAccountAdapter extends RecyclerView.Adapter<AdvancedAccountAdapter.AdvancedAccountHolder> {
    private final Context context;
    /**
     * Rows in display order: the primary account first, then the "geacct" keys, then the "ptcacct"
     * keys.
     */
    private final ArrayList<AccountItem> accounts = new ArrayList<>();
    /**
     * Checked account names, shared with every holder; a name checked twice is stored once, and
     * iteration follows the order names were first added.
     */
    private final LinkedHashSet<String> checks = new LinkedHashSet<>();

    public AdvancedAccountAdapter(Context context) {
        this.context = context;
        // Groups are looked up by account name; an account with no saved group gets the empty
        // string.
        SharedPreferences groupsPrefs = context.getSharedPreferences("account_groups", Context.MODE_PRIVATE);
        // "gemail" wins: "ptcuser" is read only when "gemail" is empty or absent, so at most one
        // primary row is added.
        if (!context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("gemail", "").isEmpty()) {
            AccountItem item = new AccountItem();
            String acct = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("gemail", "");
            item.account = acct;
            item.group = groupsPrefs.getString(acct, "");
            accounts.add(item);
        } else if (!context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ptcuser", "").isEmpty()) {
            AccountItem item = new AccountItem();
            String acct = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ptcuser", "");
            item.account = acct;
            item.group = groupsPrefs.getString(acct, "");
            accounts.add(item);
        }
        SharedPreferences prefsGe = context.getSharedPreferences("geacct", Context.MODE_PRIVATE);
        SharedPreferences prefsPtc = context.getSharedPreferences("ptcacct", Context.MODE_PRIVATE);

        // Only the keys are used as account names; the stored values are not read here.
        for (Map.Entry<String, ?> entry : prefsGe.getAll().entrySet()) {
            AccountItem item = new AccountItem();
            item.account = entry.getKey();
            item.group = groupsPrefs.getString(entry.getKey(), "");
            accounts.add(item);
        }

        for (Map.Entry<String, ?> entry : prefsPtc.getAll().entrySet()) {
            AccountItem item = new AccountItem();
            item.account = entry.getKey();
            item.group = groupsPrefs.getString(entry.getKey(), "");
            accounts.add(item);
        }
    }

    @Override
    public AdvancedAccountHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder receives the same set instance, so a tick in any row is visible through
        // getChecks.
        return new AdvancedAccountHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.advanced_account_row, parent, false), checks);
    }

    @Override
    public void onBindViewHolder(AdvancedAccountHolder holder, int position) {
        holder.bindModel(accounts.get(position));
    }

    /**
     * Returns the live set, not a copy; a caller that changes it must rebind rows for the boxes to
     * follow.
     */
    public HashSet<String> getChecks() {
        return checks;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    /**
     * i indexes the accounts list; the full rebind makes every visible box re-read the set.
     */
    public void setItemChecked(int i) {
        checks.add(accounts.get(i).account);
        notifyDataSetChanged();
    }

    public ArrayList<AccountItem> getItems() {
        return accounts;
    }

    /**
     * Adds every listed name; names already present stay single entries in the set.
     */
    public void setAllItemsChecked() {
        for (AccountItem i : getItems()) {
            checks.add(i.account);
        }
        notifyDataSetChanged();
    }

    public void setAllItemsUnchecked() {
        checks.clear();
        notifyDataSetChanged();
    }

    /**
     * One row's data: the account name and its group, which is empty when none is saved.
     */
    public static class AccountItem {
        public String account;
        public String group;
    }

    public static class AdvancedAccountHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

        private AccountItem accountItem;
        /**
         * Same set the adapter owns; this holder writes to it from its box listener.
         */
        private final HashSet<String> checks;
        private TextView mIdentifier;
        private TextView mStatus;
        private View mStatusLine;
        private CheckBox mUse;

        public AdvancedAccountHolder(View itemView, HashSet<String> checks) {
            super(itemView);
            this.checks = checks;
            mIdentifier = (TextView) itemView.findViewById(R.id.account_identifier);
            mStatus = (TextView) itemView.findViewById(R.id.account_status);
            mStatusLine = itemView.findViewById(R.id.color_identifier);
            mUse = (CheckBox) itemView.findViewById(R.id.use);
            // The listener is attached once here, so it also fires when bindModel calls setChecked
            // and the box state flips.
            mUse.setOnCheckedChangeListener(this);
        }

        /**
         * Fills the row from model and the client registered under its name, then sets the box
         * from the shared set.
         */
        public void bindModel(final AccountItem model) {
            // Stored first so that the box callback caused by setChecked below, and the delayed
            // address callback, both see the new model.
            this.accountItem = model;
            // The client may be null for an account that has none yet; that case takes the white,
            // "none" branch.
            final ClientsHelper.PokemonGoClient pokemonGoClient = ClientsHelper.getInstance().getClient(model.account);
            mIdentifier.setText(model.account);
            // Strip colors: green for CONNECTED, yellow for LOGIN_FAILED and REQUEST_CAPTCHA, red
            // for BANNED. A missing client or NOT_CONNECTED gets white and "none".
            if (pokemonGoClient != null && pokemonGoClient.status != ClientsHelper.PokemonGoClient.STATUS.NOT_CONNECTED) {
                if (pokemonGoClient.status == ClientsHelper.PokemonGoClient.STATUS.CONNECTED) {
                    mStatusLine.setBackgroundColor(Color.parseColor("#43A047"));
                } else if (pokemonGoClient.status == ClientsHelper.PokemonGoClient.STATUS.LOGIN_FAILED
                        || pokemonGoClient.status == ClientsHelper.PokemonGoClient.STATUS.REQUEST_CAPTCHA) {
                    mStatusLine.setBackgroundColor(Color.parseColor("#FDD835"));
                } else if (pokemonGoClient.status == ClientsHelper.PokemonGoClient.STATUS.BANNED) {
                    mStatusLine.setBackgroundColor(Color.parseColor("#E53935"));
                }
                // A client with no last scan shows "none" as its last visit.
                if (pokemonGoClient.lastScan != null) {
                    // The view tag caches the resolved address, keyed by the place it was resolved
                    // for, so the lookup runs again only when this view shows another place.
                    final LatLng place = new LatLng(pokemonGoClient.lastScan.getLatitude(), pokemonGoClient.lastScan.getLongitude());
                    if (place.equals(mStatus.getTag(R.id.account_status)))
                        mStatus.setText(itemView.getContext().getString(R.string.last_visit, (String) mStatus.getTag()));
                    else
                        BrideLorController.getInstance().scheduleWork(new Runnable() {
                            @Override
                            public void run() {
                                // The lookup runs inside work handed to scheduleWork; post then
                                // moves the view update onto the UI thread.
                                final String newTag = Utils.getAddressFromLatLng(itemView.getContext(), place);
                                mStatus.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A row bound to another account meanwhile keeps its own text
                                        if (accountItem == model) {
                                            // The plain tag holds the address text and the keyed
                                            // tag the place; both are set together so the cache
                                            // check above matches on the next bind.
                                            mStatus.setTag(newTag);
                                            mStatus.setTag(R.id.account_status, place);
                                            mStatus.setText(itemView.getContext().getString(R.string.last_visit, (String) mStatus.getTag()));
                                        }
                                    }
                                });
                            }
                        });
                } else {
                    mStatus.setText(itemView.getContext().getString(R.string.last_visit, itemView.getContext().getString(R.string.none)));
                }
            } else {
                mStatusLine.setBackgroundColor(Color.WHITE);
                mStatus.setText(itemView.getContext().getString(R.string.last_visit, itemView.getContext().getString(R.string.none)));
            }
            // Runs last, after accountItem points at model, so the callback it may trigger writes
            // back the value just read from the set.
            mUse.setChecked(checks.contains(model.account));
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Keeps the shared set in step with the box: checked adds the row's name, unchecked
            // removes it.
            if (isChecked) {
                checks.add(accountItem.account);
            } else {
                checks.remove(accountItem.account);
            }
        }
    }
}
