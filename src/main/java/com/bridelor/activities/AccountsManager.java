/*
 * Lets the user view, add, check, group and remove two kinds of game accounts, Google and PTC,
 * kept in SharedPreferences. The main account of each kind sits in the app preferences under
 * "gemail"/"gepass" and "ptcuser"/"ptcpass". Extra accounts sit in "geacct" and "ptcacct" as
 * name-to-password pairs, and group labels sit in "account_groups" as name-to-group pairs.
 * Checking runs off the UI thread and works through a shared list one account at a time. Each
 * account's outcome sets a status on its shared ClientsHelper client, then the rest of the list is
 * checked. Captcha challenges are collected in a map and shown one by one in WebView dialogs, and
 * the two pager pages reload their rows from preferences after each change.
 */
package com.bridelor.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.norlevik.pogojavaapi.pokegoapi.api.PokemonGo;
import com.norlevik.pogojavaapi.pokegoapi.api.player.PlayerProfile;
import com.norlevik.pogojavaapi.pokegoapi.auth.CredentialProvider;
import com.norlevik.pogojavaapi.pokegoapi.auth.GoogleAutoCredentialProvider;
import com.norlevik.pogojavaapi.pokegoapi.auth.PtcCredentialProvider;
import com.norlevik.pogojavaapi.pokegoapi.exceptions.AsyncPokemonGoException;
import com.norlevik.pogojavaapi.pokegoapi.exceptions.LoginFailedException;
import com.norlevik.pogojavaapi.pokegoapi.exceptions.RemoteServerException;
import com.norlevik.pogojavaapi.pokegoapi.main.OnCheckChallengeRequestListener;
import com.norlevik.pogojavaapi.pokegoapi.util.PokeCallback;
import com.bridelor.BrideLorApp;
import com.bridelor.BrideLorController;
import com.bridelor.R;
import com.bridelor.Utils;
import com.bridelor.helpers.ClientsHelper;
import com.bridelor.helpers.DeviceProfile;
import com.bridelor.models.AccountModel;
import com.bridelor.services.ScanService;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The activity owns both list pages and the floating action menu. It also holds the challenge
 * state shared between login callbacks and the captcha dialogs.
 */
public class AccountsManager extends BrideLorBaseActivity {
    /**
     * The expandable floating menu. Each of its buttons collapses it before acting, and a back
     * press collapses it instead of leaving while it is open.
     */
    private FloatingActionsMenu mMenu;
    private FloatingActionButton mVerifyAccounts;
    private FloatingActionButton mAddGoogle;
    private FloatingActionButton mAddPtc;
    private FloatingActionButton mImportExport;

    private ViewPager mViewPager;
    private AccountsPagerAdapter mAdapter;
    private TabLayout mTabLayout;

    /**
     * Maps an account name to the challenge URL reported for it. Login listeners write to it from
     * background threads and checkChallenge reads and removes entries on the UI thread, which is
     * why it is a concurrent map. A second challenge for the same name replaces the first URL.
     */
    private ConcurrentHashMap<String, String> mChallengeRequest = new ConcurrentHashMap<String, String>();
    /**
     * True while a chain of checkChallenge calls is scheduled or running. It stops further
     * challenges from starting a second chain. checkChallenge sets it back to false once the map
     * is empty.
     */
    private boolean mRequestingChallenge = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts_manager);

        mViewPager = (ViewPager) findViewById(R.id.accounts_manager_pager);
        mAdapter = new AccountsPagerAdapter(getSupportFragmentManager());
        // Page order matters: index 0 is the Google list and index 1 the PTC list. The refresh
        // code below calls getItem(0) and getItem(1), and the page subclasses return adapter types
        // 0 and 1 to match.
        mAdapter.addFragment(new GoogleAccountsManager(), getString(R.string.google).toUpperCase());
        mAdapter.addFragment(new PTCAccountsManager(), getString(R.string.ptc).toUpperCase());
        mViewPager.setAdapter(mAdapter);

        mTabLayout = (TabLayout) findViewById(R.id.accounts_manager_tabs);
        // The tab titles come from AccountsPagerAdapter.getPageTitle, which is the upper-cased
        // strings passed to addFragment above.
        mTabLayout.setupWithViewPager(mViewPager);

        mMenu = (FloatingActionsMenu)findViewById(R.id.btn_add_acct_menu);
        mVerifyAccounts = (FloatingActionButton)findViewById(R.id.btn_verify_accounts);
        mVerifyAccounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is collapsed first so it does not stay open behind the progress dialog
                // that verifyAccounts shows.
                mMenu.collapse();
                verifyAccounts();
            }
        });
        mAddGoogle = (FloatingActionButton) findViewById(R.id.btn_add_google_acct);
        mAddGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMenu.collapse();
                addGoogleAccount();
            }
        });
        mAddPtc = (FloatingActionButton) findViewById(R.id.btn_add_ptc_acct);
        mAddPtc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMenu.collapse();
                addPTCAccount();
            }
        });
        mImportExport = (FloatingActionButton) findViewById(R.id.btn_import_export);
        mImportExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The import/export screen is opened and this activity finishes. Coming back
                // builds a fresh instance whose adapters reread the preferences.
                startActivity(new Intent(AccountsManager.this, ImportExportActivity.class));
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter.getItem(0) == null) {
            recreate();
        }
    }

    @Override
    public void onBackPressed() {
        if (mMenu.isExpanded()) {
            mMenu.collapse();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        sendBroadcast(new Intent("action_update_accounts"));
        super.onPause();
    }

    /**
     * Collects every known account into a map keyed by account name, then checks them all on a new
     * thread. The names come from the main preferences, then "geacct", then "ptcacct". Keying by
     * name folds duplicates, and the later put wins. Example: if "gemail" is "a@x" and "geacct"
     * also holds "a@x", one Google entry remains, with the password from "geacct". Because the
     * values come out of a HashMap, the check order is not the order in which names were added.
     */
    private void verifyAccounts() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.verifying_accounts));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be cancelled by the user. It closes only when verifyAccounts runs out
        // of accounts and dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.initializing));

        Thread verificationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, AccountModel> accounts = new HashMap<>();
                // An empty stored name means the main account of that kind is not set, so it is
                // left out.
                if (!sPreferences.getString("gemail", "").isEmpty()) {
                    String account = sPreferences.getString("gemail", "");
                    accounts.put(account, new AccountModel(account, sPreferences.getString("gepass", ""), AccountModel.ACCOUNT.GOOGLE));
                }
                if (!sPreferences.getString("ptcuser", "").isEmpty()) {
                    String account = sPreferences.getString("ptcuser", "");
                    accounts.put(account, new AccountModel(account, sPreferences.getString("ptcpass", ""), AccountModel.ACCOUNT.PTC));
                }
                // In "geacct" each key is an account name and each value is its password, so all
                // keys are Google accounts.
                SharedPreferences gacct = AccountsManager.this.getSharedPreferences("geacct", MODE_PRIVATE);
                for (String acct : gacct.getAll().keySet()) {
                    accounts.put(acct, new AccountModel(acct, gacct.getString(acct, ""), AccountModel.ACCOUNT.GOOGLE));
                }

                SharedPreferences ptcacct = AccountsManager.this.getSharedPreferences("ptcacct", MODE_PRIVATE);
                for (String acct : ptcacct.getAll().keySet()) {
                    accounts.put(acct, new AccountModel(acct, ptcacct.getString(acct, ""), AccountModel.ACCOUNT.PTC));
                }

                // This thread only starts the first account's login. The remaining accounts are
                // taken up by the callbacks of the account before them, on whatever thread those
                // callbacks run.
                ArrayList<AccountModel> accountModels = new ArrayList<>(accounts.values());
                verifyAccounts(progressDialog, accountModels);
            }
        });
        // The worker is started before the dialog is shown. The dialog text is only changed
        // through runOnUiThread, so those updates queue behind show on the UI thread.
        verificationThread.start();
        progressDialog.show();
    }

    /**
     * Checks one account on its own, used right after an account is added. It wraps the account in
     * a one-element list and uses the same progress handling as the full check.
     */
    private void verifyAccount(final AccountModel accountModel){
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.verifying_accounts));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.initializing));

        Thread verificationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage(getString(R.string.checking_account, accountModel.getKey()));
                    }
                });
                ArrayList<AccountModel> accountModels = new ArrayList<>();
                accountModels.add(accountModel);
                verifyAccounts(progressDialog, accountModels);
            }
        });
        verificationThread.start();
        // Any exception thrown by show is swallowed, so a failed dialog does not stop the check
        // the worker has already started.
        try {
            progressDialog.show();
        } catch (Exception e) {}
    }

    /**
     * Checks the first account of the list and arranges for the rest to follow. Whichever path
     * finishes that account calls this method again with the same list. Those paths are the
     * credential error catches, the timeout, the challenge listener, the login callbacks and the
     * profile callbacks. When the list is empty the progress dialog is dismissed and the chain
     * ends. The method can run on the worker thread, a scheduler thread or a network callback
     * thread, so all view work goes through runOnUiThread.
     */
    private void verifyAccounts(final ProgressDialog progressDialog, final ArrayList<AccountModel> accountModels) {
        if (accountModels.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException ie) {}
                }
            });

        } else {
            // The shared list is the progress cursor: removing the head here is what advances the
            // chain. Example: with [A, B, C], this call checks A and leaves [B, C]. When A's
            // outcome calls back, B is removed and checked, then C, and the next call finds the
            // list empty.
            final AccountModel acct = accountModels.remove(0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(getString(R.string.checking_account, acct.getKey()));
                }
            });
            // The client is given the scanner's last known position. With no fix, an empty
            // Location is used, so latitude, longitude, altitude, speed and accuracy all start at
            // zero.
            Location location = ScanService.Scanner.getInstance(this).getLastLocation();
            if (location == null) {
                location = new Location("");
            }
            // Device id is derived from the account key, so it stays the same for each account
            long udid = new Random(acct.getKey().hashCode()).nextLong();

            ClientsHelper.PokemonGoClient pokemonGoClient;
            PokemonGo pokemonGo = null;
            // Clients are kept in the ClientsHelper registry by account name, so a status set here
            // survives later checks and is what the list rows read. A name seen for the first time
            // gets a new client, registered before login so its status can be shown while login
            // runs.
            if (ClientsHelper.getInstance().getClient(acct.getKey()) != null) {
                pokemonGoClient = ClientsHelper.getInstance().getClient(acct.getKey());
                pokemonGo = pokemonGoClient.pokemonGo;
            } else {
                pokemonGoClient = new ClientsHelper.PokemonGoClient();
                pokemonGo = new PokemonGo(BrideLorApp.getClient(this, acct.getKey()), udid,
                        location.getLatitude(), location.getLongitude(), location.getAltitude(),
                        location.getSpeed(), location.getAccuracy());
                pokemonGoClient.pokemonGo = pokemonGo;
                pokemonGoClient.accountModel = acct;
                ClientsHelper.getInstance().addClient(acct.getKey(), pokemonGoClient);
            }

            // A registered client whose PokemonGo instance was never set gets one here, built the
            // same way as above.
            if (pokemonGo == null) {
                pokemonGo = new PokemonGo(BrideLorApp.getClient(this, acct.getKey()), udid,
                        location.getLatitude(), location.getLongitude(), location.getAltitude(),
                        location.getSpeed(), location.getAccuracy());
                pokemonGoClient.pokemonGo = pokemonGo;
            }

            // Clients not yet CONNECTED go through a full login with a credential provider.
            // CONNECTED ones only refresh their player profile in the else branch below to confirm
            // they still respond.
            if (pokemonGoClient.status != ClientsHelper.PokemonGoClient.STATUS.CONNECTED) {
                Utils.log("setup credential provider for acct: " + acct.getKey());
                CredentialProvider credentialProvider;
                // Creating a provider can throw login and server exceptions, so these failures are
                // caught before any login call is made. Google accounts get a
                // GoogleAutoCredentialProvider and all others a PtcCredentialProvider.
                try {
                    if (acct.getAccountType() == AccountModel.ACCOUNT.GOOGLE) {
                        if (acct.getKey().equals(sPreferences.getString("gemail", ""))) {
                            credentialProvider = new GoogleAutoCredentialProvider(BrideLorApp.getClient(this, acct.getKey()), acct.getKey(), acct.getPass());
                        } else {
                            credentialProvider = new GoogleAutoCredentialProvider(BrideLorApp.getClient(this, acct.getKey()), acct.getKey(), acct.getPass());
                        }
                    } else {
                        credentialProvider = new PtcCredentialProvider(BrideLorApp.getClient(this, acct.getKey()), acct.getKey(), acct.getPass());
                    }

                } catch (LoginFailedException | RemoteServerException e) {
                    Utils.log("1: E1: " + e.toString());
                    // Bans are recognised only by the word "banned" in the exception message. Any
                    // other login or server failure is recorded as LOGIN_FAILED.
                    if (e.getMessage().contains("banned")) {
                        pokemonGoClient.status = ClientsHelper.PokemonGoClient.STATUS.BANNED;
                    } else {
                        pokemonGoClient.status = ClientsHelper.PokemonGoClient.STATUS.LOGIN_FAILED;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both pages are refreshed so the row for this account shows its new
                            // status. A page whose view has not been created yet has no adapter
                            // and is skipped.
                            if (mAdapter != null) {
                                if (mAdapter.getItem(0) != null && mAdapter.getItem(0).getAdapter() != null) {
                                    mAdapter.getItem(0).accountAdapter.updateAccounts();
                                }
                                if (mAdapter.getItem(1) != null && mAdapter.getItem(1).getAdapter() != null) {
                                    mAdapter.getItem(1).accountAdapter.updateAccounts();
                                }
                            }
                        }
                    });
                    // Moves on to the next account. The return keeps the login code below from
                    // running for an account whose provider could not be built.
                    verifyAccounts(progressDialog, accountModels);
                    return;
                } catch (AsyncPokemonGoException ae) {
                    Utils.log("1: E2: " + ae.toString());
                    // An async failure while building the provider is recorded as BANNED, not
                    // LOGIN_FAILED.
                    pokemonGoClient.status = ClientsHelper.PokemonGoClient.STATUS.BANNED;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mAdapter != null) {
                                if (mAdapter.getItem(0) != null && mAdapter.getItem(0).getAdapter() != null) {
                                    mAdapter.getItem(0).accountAdapter.updateAccounts();
                                }
                                if (mAdapter.getItem(1) != null && mAdapter.getItem(1).getAdapter() != null) {
                                    mAdapter.getItem(1).accountAdapter.updateAccounts();
                                }
                            }
                        }
                    });
                    verifyAccounts(progressDialog, accountModels);
                    return;
                }
                // Set once the timeout, the challenge listener or the login callback has handled this account
                final AtomicBoolean response = new AtomicBoolean();
                // A final copy of the client, because the anonymous callbacks below can only
                // capture final locals.
                final ClientsHelper.PokemonGoClient client = pokemonGoClient;
                // A timeout guard passed to scheduleWork with a delay of 5000. If nothing else has
                // claimed the flag by then, the account is marked LOGIN_FAILED and the chain moves
                // on. compareAndSet lets only the first of timeout, challenge or login result
                // advance the list. Example: if the timeout fires first and the login reply
                // arrives later, the reply finds the flag set and does nothing, and the status
                // stays LOGIN_FAILED.
                BrideLorController.getInstance().scheduleWork(new Runnable() {
                    @Override
                    public void run() {
                        if (response.compareAndSet(false, true)) {
                            Utils.log("Login timeout for account " + client.accountModel.getKey());
                            client.status = ClientsHelper.PokemonGoClient.STATUS.LOGIN_FAILED;
                            verifyAccounts(progressDialog, accountModels);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mAdapter != null) {
                                        if (mAdapter.getItem(0) != null && mAdapter.getItem(0).getAdapter() != null) {
                                            mAdapter.getItem(0).accountAdapter.updateAccounts();
                                        }
                                        if (mAdapter.getItem(1) != null && mAdapter.getItem(1).getAdapter() != null) {
                                            mAdapter.getItem(1).accountAdapter.updateAccounts();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }, 5000);
                Utils.log("logging in pogo: " + acct.getKey());
                // The listener is set before login so a challenge raised during login is caught. A
                // challenge that wins the flag stores the URL, marks the account REQUEST_CAPTCHA
                // and lets the chain continue without waiting for the captcha.
                pokemonGo.setOnCheckChallengeRequestListener(new OnCheckChallengeRequestListener() {
                    @Override
                    public void onCheckChallenge(String url) {
                        if (!response.compareAndSet(false, true)) {
                            return;
                        }
                        mChallengeRequest.put(client.accountModel.getKey(), url);
                        client.status = ClientsHelper.PokemonGoClient.STATUS.REQUEST_CAPTCHA;
                        verifyAccounts(progressDialog, accountModels);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mAdapter != null) {
                                    if (mAdapter.getItem(0) != null && mAdapter.getItem(0).accountAdapter != null) {
                                        mAdapter.getItem(0).accountAdapter.updateAccounts();
                                    }
                                    if (mAdapter.getItem(1) != null && mAdapter.getItem(1).accountAdapter != null) {
                                        mAdapter.getItem(1).accountAdapter.updateAccounts();
                                    }
                                }
                            }
                        });
                        // Only the first challenge starts a captcha chain. Later ones are just
                        // added to the map and shown by the running chain when earlier dialogs
                        // close.
                        if (!mRequestingChallenge) {
                            mRequestingChallenge = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // new Handler() needs a Looper on the current thread, so one
                                    // is prepared if the thread has none.
                                    if (Looper.myLooper() == null) {
                                        Looper.prepare();
                                    }
                                    // The first captcha dialog is posted with a 2000 ms delay
                                    // through Handler.postDelayed. Dialogs after it are opened
                                    // from each dismiss listener.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkChallenge();
                                        }
                                    }, 2000);
                                }
                            });
                        }
                    }
                });
                // Login runs asynchronously and reports through this callback. Each branch acts
                // only if it claims the shared flag first, so a late reply after the timeout or a
                // challenge changes nothing.
                pokemonGo.login(credentialProvider, new PokeCallback<Void>() {
                    @Override
                    public void onError(Throwable throwable) {
                        if (response.compareAndSet(false, true)) {
                            Utils.log("2: E: " + throwable.toString());
                            // The same rule as the catch above: login and server errors are split
                            // on the word "banned", and any other throwable counts as BANNED.
                            if (throwable instanceof LoginFailedException || throwable instanceof RemoteServerException) {
                                if (throwable.getMessage().contains("banned")) {
                                    client.status = ClientsHelper.PokemonGoClient.STATUS.BANNED;
                                } else {
                                    client.status = ClientsHelper.PokemonGoClient.STATUS.LOGIN_FAILED;
                                }
                            } else {
                                client.status = ClientsHelper.PokemonGoClient.STATUS.BANNED;
                            }
                            verifyAccounts(progressDialog, accountModels);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mAdapter != null) {
                                        if (mAdapter.getItem(0) != null && mAdapter.getItem(0).accountAdapter != null) {
                                            mAdapter.getItem(0).accountAdapter.updateAccounts();
                                        }
                                        if (mAdapter.getItem(1) != null && mAdapter.getItem(1).accountAdapter != null) {
                                            mAdapter.getItem(1).accountAdapter.updateAccounts();
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onResponse(Void value) {
                        // A successful login marks the client CONNECTED before the next account
                        // starts, so the refresh shows it as connected.
                        if (response.compareAndSet(false, true)) {
                            Utils.log("response: " + acct.getKey());
                            client.status = ClientsHelper.PokemonGoClient.STATUS.CONNECTED;
                            verifyAccounts(progressDialog, accountModels);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mAdapter != null) {
                                        if (mAdapter.getItem(0) != null && mAdapter.getItem(0).accountAdapter != null) {
                                            mAdapter.getItem(0).accountAdapter.updateAccounts();
                                        }
                                        if (mAdapter.getItem(1) != null && mAdapter.getItem(1).accountAdapter != null) {
                                            mAdapter.getItem(1).accountAdapter.updateAccounts();
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                // A connected account is only re-checked by refreshing its profile. This path has
                // no timeout and no shared flag, so the chain waits for updateProfile to call
                // back.
                final ClientsHelper.PokemonGoClient client = pokemonGoClient;
                pokemonGo.getPlayerProfile().updateProfile(new PokeCallback<PlayerProfile>() {
                    @Override
                    public void onError(Throwable throwable) {
                        // Failures are classified the same way as for a login error: "banned" in a
                        // login or server message means BANNED, other login or server errors mean
                        // LOGIN_FAILED, and anything else means BANNED.
                        if (throwable instanceof LoginFailedException || throwable instanceof RemoteServerException) {
                            if (throwable.getMessage().contains("banned")) {
                                client.status = ClientsHelper.PokemonGoClient.STATUS.BANNED;
                            } else {
                                client.status = ClientsHelper.PokemonGoClient.STATUS.LOGIN_FAILED;
                            }
                        } else {
                            client.status = ClientsHelper.PokemonGoClient.STATUS.BANNED;
                        }
                        verifyAccounts(progressDialog, accountModels);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mAdapter != null) {
                                    if (mAdapter.getItem(0) != null && mAdapter.getItem(0).accountAdapter != null) {
                                        mAdapter.getItem(0).accountAdapter.updateAccounts();
                                    }
                                    if (mAdapter.getItem(1) != null && mAdapter.getItem(1).accountAdapter != null) {
                                        mAdapter.getItem(1).accountAdapter.updateAccounts();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onResponse(PlayerProfile playerProfile) {
                        // A profile that refreshes keeps the account CONNECTED, and the next
                        // account is checked.
                        client.status = ClientsHelper.PokemonGoClient.STATUS.CONNECTED;
                        verifyAccounts(progressDialog, accountModels);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mAdapter != null) {
                                    if (mAdapter.getItem(0) != null && mAdapter.getItem(0).accountAdapter != null) {
                                        mAdapter.getItem(0).accountAdapter.updateAccounts();
                                    }
                                    if (mAdapter.getItem(1) != null && mAdapter.getItem(1).accountAdapter != null) {
                                        mAdapter.getItem(1).accountAdapter.updateAccounts();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Offers two choices: index 0 registers a new Google account and any other index opens the
     * login form for an existing one.
     */
    private void addGoogleAccount() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.google))
                .setItems(new CharSequence[]{getString(R.string.create_account), getString(R.string.existing_account)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0) {
                            createGoogleAccount();
                        } else {
                            loginWithGoogle();
                        }
                        dialogInterface.dismiss();
                    }
                }).show();

    }

    /**
     * Shows the PTC login form. Only credentials that yield a token are saved to "ptcacct", and
     * the new account is then checked on its own.
     */
    private void addPTCAccount() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(getString(R.string.ptc));
        ab.setView(R.layout.ptc_login);
        final Dialog dialog = ab.show();

        // The fields are looked up on the dialog after show(), once its layout has been inflated.
        final EditText usr = (EditText) dialog.findViewById(R.id.ptc_username);
        final EditText pwd = (EditText) dialog.findViewById(R.id.ptc_password);
        final View ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login runs on a new thread because creating the credential provider can
                // contact the server.
                Thread loginThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty name or password shows an alert and leaves the login form open
                        // so the user can correct it.
                        if (usr.getText().toString().isEmpty()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(AccountsManager.this).setTitle(getString(R.string.bridelor_hey)).setMessage(getString(R.string.username_empty))
                                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface d, int which) {
                                                    d.dismiss();
                                                }
                                            }).show();
                                }
                            });
                        } else if (pwd.getText().toString().isEmpty()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(AccountsManager.this).setTitle(getString(R.string.bridelor_hey)).setMessage(getString(R.string.password_empty))
                                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface d, int which) {
                                                    d.dismiss();
                                                }
                                            }).show();
                                }
                            });
                        } else {
                            try {
                                // The provider is built from the typed name and password. A
                                // non-null token counts as a good login. The pair is then stored
                                // in "ptcacct" with the name as key and the password as value.
                                PtcCredentialProvider ptcCredentialProvider = new PtcCredentialProvider(BrideLorApp.getClient(AccountsManager.this, usr.getText().toString()), usr.getText().toString(), pwd.getText().toString());
                                if (ptcCredentialProvider.getTokenId() != null) {
                                    SharedPreferences prefs = getSharedPreferences("ptcacct", Context.MODE_PRIVATE);
                                    prefs.edit().putString(usr.getText().toString(), pwd.getText().toString()).apply();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Refreshes the PTC page (index 1) so the new row
                                            // shows up, then checks the new account with its own
                                            // progress dialog.
                                            if (mAdapter != null && mAdapter.getItem(1) != null && mAdapter.getItem(1).getAdapter() != null) {
                                                mAdapter.getItem(1).getAdapter().updateAccounts();
                                            }
                                            AccountModel accountModel = new AccountModel(usr.getText().toString(), pwd.getText().toString(), AccountModel.ACCOUNT.PTC);
                                            verifyAccount(accountModel);
                                        }
                                    });
                                } else {
                                    // A null token or a thrown login or server exception shows the
                                    // login error snackbar, and nothing is saved.
                                    onLoginFailed();
                                }
                            } catch (RemoteServerException | LoginFailedException e) {
                                Utils.log("Login exception!" + e.toString());
                                onLoginFailed();
                            }
                            // Once both fields were filled, the form closes after the attempt
                            // whether it succeeded or failed.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                });
                // The login thread is given Thread.MAX_PRIORITY before it starts.
                loginThread.setPriority(Thread.MAX_PRIORITY);
                loginThread.start();
            }
        });
        // Lets the keyboard's done, search or enter key submit the form. The action id tests come
        // first, so keyEvent is only read when neither of them matched. The form is submitted only
        // if both fields pass the snackbar checks. Otherwise false is returned and the key gets
        // its default handling.
        pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_SEARCH || i == EditorInfo.IME_ACTION_DONE ||
                        (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (checkPTCUsername(usr.getText().toString()) && checkPTCPass(pwd.getText().toString())) {
                        ok.callOnClick();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Opens Google account registration with request code 1300. The result is handled in
     * onActivityResult.
     */
    private void createGoogleAccount() {
        Intent intent = new Intent(this, GoogleRegisterActivity.class);
        startActivityForResult(intent, 1300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && data.hasExtra("extra_code")) {
            String code = data.getStringExtra("extra_code");
            Utils.log(code);
            if (code != null) {
                loginWithGoogle();
            } else {
                onLoginFailed();
            }
        } else {
            onLoginFailed();
        }
    }

    /**
     * Shows the Google login form in a plain Dialog. Unlike the PTC form, the email and password
     * are saved to "geacct" without contacting the server first. The single-account check that
     * follows records whether they work.
     */
    private void loginWithGoogle() {
        final Dialog dialog = new Dialog(this);
        View loginView = getLayoutInflater().inflate(R.layout.dialog_login_input, null, false);
        final EditText email = (EditText) loginView.findViewById(R.id.input_email);
        final EditText pass = (EditText) loginView.findViewById(R.id.input_password);
        final View ok = loginView.findViewById(R.id.ok);
        dialog.setTitle(getString(R.string.bridelor_login_google));

        // Keyboard done, search or enter only clicks OK here. Empty fields are caught by the click
        // handler below.
        pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_SEARCH || i == EditorInfo.IME_ACTION_DONE ||
                        (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    ok.callOnClick();
                    return true;
                }
                return false;
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (email.getText().toString().isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(AccountsManager.this).setTitle(getString(R.string.bridelor_hey)).setMessage(getString(R.string.username_empty))
                                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface d, int which) {
                                            d.dismiss();
                                        }
                                    }).show();
                        }
                    });
                } else if (pass.getText().toString().isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(AccountsManager.this).setTitle(getString(R.string.bridelor_hey)).setMessage(getString(R.string.password_empty))
                                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface d, int which) {
                                            d.dismiss();
                                        }
                                    }).show();
                        }
                    });
                } else {
                    // The form closes before saving. The credentials are stored under the email as
                    // key, then checked with their own progress dialog.
                    dialog.dismiss();
                    SharedPreferences prefs = getSharedPreferences("geacct", MODE_PRIVATE);
                    prefs.edit().putString(email.getText().toString(), pass.getText().toString()).apply();
                    AccountModel accountModel = new AccountModel(email.getText().toString(), pass.getText().toString(), AccountModel.ACCOUNT.GOOGLE);
                    verifyAccount(accountModel);
                }
            }
        });

        // The dialog is made about 91% of the screen width: the width is divided by 1.1 and cut to
        // an int. For example, 1080 / 1.1 = 981.8, so 981. The height wraps its content. The
        // attributes are applied only after show(), and only when the dialog has a window.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        if (dialog.getWindow() != null) {
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = (int) (DeviceProfile.getInstance().getScreenWidth(this) / 1.1);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        dialog.setContentView(loginView);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Only checks that the PTC name is not empty. If it is, a red multi-line snackbar appears at
     * the top and false is returned.
     */
    private boolean checkPTCUsername(String usr) {
        boolean valid = true;
        if (usr.isEmpty()) {
            SnackbarManager.show(Snackbar.with(this)
                    .type(SnackbarType.MULTI_LINE)
                    .text(getString(R.string.username_empty))
                    .color(Color.parseColor("#F44336"))
                    .textColor(Color.WHITE)
                    .position(Snackbar.SnackbarPosition.TOP)
                    .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                    .animation(true));
            valid = false;
        }
        return valid;
    }

    /**
     * The same empty check and red snackbar for the password, with its own message.
     */
    private boolean checkPTCPass(String psw) {
        boolean valid = true;
        if (psw.isEmpty()) {
            SnackbarManager.show(Snackbar.with(this)
                    .type(SnackbarType.MULTI_LINE)
                    .text(getString(R.string.password_empty))
                    .color(Color.parseColor("#F44336"))
                    .textColor(Color.WHITE)
                    .position(Snackbar.SnackbarPosition.TOP)
                    .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                    .animation(true));
            valid = false;
        }
        return valid;
    }

    /**
     * Shows the shared login error as a red snackbar at the top. It is used for a failed PTC login
     * and for an unusable Google registration result.
     */
    private void onLoginFailed() {
        SnackbarManager.show(Snackbar.with(this)
                .type(SnackbarType.MULTI_LINE)
                .text(getString(R.string.bridelor_login_error))
                .color(Color.parseColor("#F44336"))
                .textColor(Color.WHITE)
                .position(Snackbar.SnackbarPosition.TOP)
                .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                .animation(true));
    }

    /**
     * Shows at most one captcha dialog per call. The loop posts the first map entry it reaches and
     * returns. The dialog's dismiss listener removes that entry and calls this method again, so
     * waiting challenges appear one after another. Example: with {A: u1, B: u2}, the first call
     * shows one of them, closing it shows the other, and the next call finds the map empty and
     * clears mRequestingChallenge. A new challenge can then start a fresh chain.
     */
    private void checkChallenge() {
        if (!mChallengeRequest.isEmpty()) {
            int num = 0;
            for (final Map.Entry<String, String> entry : mChallengeRequest.entrySet()) {
                num++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final ClientsHelper.PokemonGoClient pokemonGoClient = ClientsHelper.getInstance().getClient(entry.getKey());
                            // A challenge whose account no longer has a client, for example after
                            // the account was removed, is dropped and the next entry is tried.
                            if (pokemonGoClient == null) {
                                mChallengeRequest.remove(entry.getKey());
                                checkChallenge();
                            } else {
                                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(AccountsManager.this).inflate(R.layout.webview_captcha, null);
                                WebView wv = (WebView) linearLayout.findViewById(R.id.wv);

                                TextView title = (TextView) linearLayout.findViewById(R.id.captcha_title);
                                title.setText(getString(R.string.captcha_required, pokemonGoClient.accountModel.getKey()));
                                // Starting at scale 1 with a wide viewport and overview mode loads
                                // the page zoomed out to fit the dialog.
                                wv.setInitialScale(1);

                                if (wv.getSettings() != null) {
                                    // The captcha page needs JavaScript and may open windows from
                                    // script, so both are turned on when settings are available.
                                    wv.getSettings().setJavaScriptEnabled(true);
                                    wv.getSettings().setUseWideViewPort(true);
                                    wv.getSettings().setLoadWithOverviewMode(true);
                                    wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                                    wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                                }

                                wv.loadUrl(entry.getValue());
                                AlertDialog.Builder adb = new AlertDialog.Builder(AccountsManager.this);

                                // The positive button is labelled cancel and only closes the
                                // dialog. What happens to the account is decided in the dismiss
                                // listener.
                                adb.setPositiveButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                // Shows an explanation of the captcha. AlertDialog buttons close
                                // their dialog, so pressing this also closes the captcha and runs
                                // the dismiss listener.
                                adb.setNegativeButton(getString(R.string.whatisit), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new AlertDialog.Builder(AccountsManager.this).setTitle(getString(R.string.whatisit))
                                                .setMessage(getString(R.string.captcha_explain))
                                                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                    }
                                });

                                final Dialog d = adb
                                        .setView(linearLayout).create();

                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                // Every way of closing the captcha ends here. The listener clears
                                // the client's in-challenge flag. An account still at
                                // REQUEST_CAPTCHA, because the captcha was not solved or was
                                // refused, becomes LOGIN_FAILED. One already made CONNECTED keeps
                                // that status. The entry is then removed, both pages are refreshed
                                // and the next challenge is shown.
                                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (pokemonGoClient.pokemonGo != null) {
                                            pokemonGoClient.pokemonGo.setInCheckChallend(false);
                                        }
                                        if (pokemonGoClient.status == ClientsHelper.PokemonGoClient.STATUS.REQUEST_CAPTCHA) {
                                            pokemonGoClient.status = ClientsHelper.PokemonGoClient.STATUS.LOGIN_FAILED;
                                        }
                                        mChallengeRequest.remove(entry.getKey());
                                        // Refreshes both pages, Google and PTC, skipping a page
                                        // whose adapter does not exist yet.
                                        for (int i = 0; i < 2; i++) {
                                            if (mAdapter.getItem(i) != null && mAdapter.getItem(i).getAdapter() != null) {
                                                mAdapter.getItem(i).getAdapter().updateAccounts();
                                            }
                                        }
                                        checkChallenge();
                                    }
                                });

                                // Intercepts navigation inside the captcha page. Token URLs are
                                // sent to the server and any other URL is loaded in the same
                                // WebView, so links never leave the dialog.
                                wv.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                                        // The solved captcha hands back its token through a "unity:" url
                                        if (url.startsWith("unity:")) {
                                            // replace removes every "unity:" in the URL, not only
                                            // the leading one. The rest is sent as the challenge
                                            // token.
                                            String token = url.replace("unity:", "");
                                            pokemonGoClient.pokemonGo.getPlayerProfile().sendChallenge(token, new PokeCallback<Boolean>() {
                                                @Override
                                                public void onResponse(Boolean response) {
                                                    // Only a true reply marks the account CONNECTED. It
                                                    // is set before the dialog closes so the dismiss
                                                    // listener keeps it. A false reply or an error
                                                    // leaves REQUEST_CAPTCHA, which the dismiss listener
                                                    // turns into LOGIN_FAILED.
                                                    if (response) {
                                                        pokemonGoClient.status = ClientsHelper.PokemonGoClient.STATUS.CONNECTED;
                                                    }
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (d != null) {
                                                                d.dismiss();
                                                            }
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onError(Throwable throwable) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (d != null) {
                                                                d.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                            // For the token URL, false is returned after sending
                                            // the token and the WebView load proceeds without
                                            // being overridden.
                                            return false;
                                        } else {
                                            webView.loadUrl(url);
                                            return true;
                                        }
                                    }
                                });
                                // The captcha dialog fills the screen. The size is set after
                                // show() because it changes the attributes of the dialog's window.
                                lp.copyFrom(d.getWindow().getAttributes());
                                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                                d.show();
                                d.getWindow().setAttributes(lp);
                            }
                        } catch (WindowManager.BadTokenException b) {}
                    }
                });
                // num is always at least 1 after the first pass, so the loop stops after posting
                // one entry.
                if (num >= 1) {
                    return;
                }
            }
        } else {
            // An empty map ends the chain, so the next challenge reported by a login will schedule
            // checkChallenge again.
            mRequestingChallenge = false;
        }
    }

    /**
     * Keeps the pages and their titles in two lists that share indexes. getItem returns the stored
     * instance, which is also how the activity reaches each page's adapter.
     */
    class AccountsPagerAdapter extends FragmentPagerAdapter {
        private final List<AccountFragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public AccountsPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public AccountFragment getItem(int position) {
            // A position outside the added pages throws IndexOutOfBoundsException from the list.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * The fragment and its title are added together so the two lists stay aligned.
         */
        public void addFragment(AccountFragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * One scrolling list of accounts. The adapter exists only after onViewCreated, so getAdapter
     * returns null before that. Callers check for null before refreshing.
     */
    public static abstract class AccountFragment extends Fragment {
        private RecyclerView recyclerView;
        private LinearLayoutManager linearLayoutManager;
        private AccountAdapter accountAdapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.bridelor_recycler, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
            linearLayoutManager = new LinearLayoutManager(getContext());
            // The adapter is built with the type from the subclass, 0 for Google and 1 for PTC,
            // which decides which preference store it reads.
            accountAdapter = new AccountAdapter(getContext(), getAdapterType());
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(accountAdapter);
        }

        public AccountAdapter getAdapter() {
            return accountAdapter;
        }

        /**
         * Returns 0 for the Google list or 1 for the PTC list. AccountAdapter tests only for 0 and
         * 1.
         */
        public abstract int getAdapterType();
    }

    public static class GoogleAccountsManager extends AccountFragment {
        /**
         * Fragments need a public no-argument constructor so the system can rebuild them.
         */
        public GoogleAccountsManager() {}

        @Override
        public int getAdapterType() {
            return 0;
        }
    }

    public static class PTCAccountsManager extends AccountFragment {
        public PTCAccountsManager() {
        }

        @Override
        public int getAdapterType() {
            return 1;
        }
    }

    /**
     * Holds the row strings for one account kind. The main account appears under its plain name,
     * and each account from "geacct" or "ptcacct" appears with a "g_" or "p_" prefix. Rows are
     * sorted ignoring case, prefix included. Example: main "Zed@x" and stored "amy@x" give
     * ["g_amy@x", "Zed@x"], because "g" sorts before "z". The prefix lets a row tell a stored
     * account from the main one.
     */
    public static class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountHolder> {
        private final ArrayList<String> accounts = new ArrayList<String>();
        private final int adapterType;
        private final Context context;
        private final SharedPreferences mPrefs;
        private final SharedPreferences mGroupsPref;

        public AccountAdapter(Context context, int adapterType) {
            this.context = context;
            this.adapterType = adapterType;
            // Only the main account of this adapter's kind is added, and only when its stored name
            // is not empty.
            if (adapterType == 0) {
                if (!context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("gemail", "").isEmpty()) {
                    accounts.add(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("gemail", ""));
                }
            }

            if (adapterType == 1) {
                if (!context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ptcuser", "").isEmpty()) {
                    accounts.add(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ptcuser", ""));
                }
            }

            // Type 0 reads Google accounts from "geacct" and any other type reads PTC accounts
            // from "ptcacct". The group store is the same for both kinds.
            mPrefs = context.getSharedPreferences(adapterType == 0 ? "geacct" : "ptcacct", Context.MODE_PRIVATE);
            mGroupsPref = context.getSharedPreferences("account_groups", Context.MODE_PRIVATE);

            for (Map.Entry<String, ?> pr : mPrefs.getAll().entrySet()) {
                accounts.add(adapterType == 0 ? "g_" + pr.getKey() : "p_" + pr.getKey());
            }
            Collections.sort(accounts, new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    return s.compareToIgnoreCase(t1);
                }
            });
        }

        @Override
        public AccountHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row gets both preference stores and this adapter, so its menu can edit them and
            // then rebuild the list.
            return new AccountHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_account, parent, false), mPrefs, mGroupsPref, this);
        }

        @Override
        public void onBindViewHolder(AccountHolder holder, int position) {
            holder.bindModel(accounts.get(position));
        }

        /**
         * Rebuilds the rows the same way as the constructor, from the current preferences, then
         * redraws the whole list. It is called after checks, additions, group changes and
         * removals.
         */
        public void updateAccounts() {
            accounts.clear();
            if (adapterType == 0) {
                if (!context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("gemail", "").isEmpty()) {
                    accounts.add(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("gemail", ""));
                }
            }
            if (adapterType == 1) {
                if (!context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ptcuser", "").isEmpty()) {
                    accounts.add(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ptcuser", ""));
                }
            }
            for (Map.Entry<String, ?> pr : mPrefs.getAll().entrySet()) {
                accounts.add(adapterType == 0 ? "g_" + pr.getKey() : "p_" + pr.getKey());
            }
            Collections.sort(accounts, new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    return s.compareToIgnoreCase(t1);
                }
            });
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return accounts.size();
        }

        public static class AccountHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView mIdentifier;
            private TextView mGroupLabel;
            private TextView mStatus;
            private ImageView mStatusIcon;
            private View mStatusLine;
            private final SharedPreferences mPrefs;
            private final SharedPreferences mGroupsPref;
            private final AccountAdapter adapter;

            public AccountHolder(View itemView, SharedPreferences preferences, SharedPreferences groups, AccountAdapter adapter) {
                super(itemView);
                this.adapter = adapter;
                this.mPrefs = preferences;
                this.mGroupsPref = groups;
                this.mIdentifier = (TextView) itemView.findViewById(R.id.account_identifier);
                this.mGroupLabel = (TextView) itemView.findViewById(R.id.account_group);
                this.mStatus = (TextView) itemView.findViewById(R.id.account_status);
                this.mStatusIcon = (ImageView) itemView.findViewById(R.id.status_icon);
                this.mStatusLine = itemView.findViewById(R.id.color_identifier);
                itemView.setOnClickListener(this);
            }

            /**
             * Gets the plain account name, then fills in its status and group. Stored rows lose
             * their two-character prefix, for example "p_trainer1" becomes "trainer1". A row equal
             * to either main account name is kept whole. The plain name is the key for
             * ClientsHelper, the group store and the row menu.
             */
            public void bindModel(String account) {
                String acct = account;
                // Stored accounts carry a "g_" / "p_" prefix; the main accounts from "prefs" do not
                if (!acct.equals(itemView.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("gemail", "")) &&
                        !acct.equals(itemView.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ptcuser", ""))) {
                    acct = acct.substring(2);
                }
                ClientsHelper.PokemonGoClient pokemonGoClient = ClientsHelper.getInstance().getClient(acct);
                mIdentifier.setText(acct);
                // No client, or a client still NOT_CONNECTED, shows the not-connected text with no
                // icon and a clear color bar. Known statuses get their own text, icon and bar
                // color: green for connected, yellow for failed login or captcha, red for banned.
                if (pokemonGoClient != null && pokemonGoClient.status != ClientsHelper.PokemonGoClient.STATUS.NOT_CONNECTED) {
                    if (pokemonGoClient.status == ClientsHelper.PokemonGoClient.STATUS.CONNECTED) {
                        mStatus.setText(itemView.getContext().getString(R.string.account_connected));
                        mStatusIcon.setImageResource(R.drawable.ic_check_green_600_24dp);
                        mStatusLine.setBackgroundColor(Color.parseColor("#43A047"));
                    } else if (pokemonGoClient.status == ClientsHelper.PokemonGoClient.STATUS.LOGIN_FAILED) {
                        mStatus.setText(itemView.getContext().getString(R.string.bridelor_login_failed));
                        mStatusIcon.setImageResource(R.drawable.ic_warning_yellow_600_24dp);
                        mStatusLine.setBackgroundColor(Color.parseColor("#FDD835"));
                    } else if (pokemonGoClient.status == ClientsHelper.PokemonGoClient.STATUS.BANNED) {
                        mStatus.setText(itemView.getContext().getString(R.string.account_could_be_banned));
                        mStatusIcon.setImageResource(R.drawable.ic_error_red_600_24dp);
                        mStatusLine.setBackgroundColor(Color.parseColor("#E53935"));
                    } else if (pokemonGoClient.status == ClientsHelper.PokemonGoClient.STATUS.REQUEST_CAPTCHA) {
                        mStatus.setText(itemView.getContext().getString(R.string.captcha_required, acct));
                        mStatusIcon.setImageResource(R.drawable.ic_warning_yellow_600_24dp);
                        mStatusLine.setBackgroundColor(Color.parseColor("#FDD835"));
                    }
                } else {
                    mStatus.setText(itemView.getContext().getString(R.string.account_not_connected));
                    mStatusIcon.setImageDrawable(null);
                    mStatusLine.setBackgroundColor(Color.TRANSPARENT);
                }

                // The group comes from "account_groups" under the plain name. An empty group is
                // shown with the "none" string.
                String group = mGroupsPref.getString(acct, "");
                if (group.isEmpty()) {
                    mGroupLabel.setText(itemView.getContext().getString(R.string.account_group_summary,
                            itemView.getContext().getString(R.string.none)));
                } else {
                    mGroupLabel.setText(itemView.getContext().getString(R.string.account_group_summary, group));
                }
            }

            @Override
            public void onClick(View view) {
                final CharSequence[] items;
                if (mIdentifier.getText().toString().equals(itemView.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("gemail", "")) ||
                        mIdentifier.getText().toString().equals(itemView.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ptcuser", ""))) {
                    items = new CharSequence[] {
                            view.getContext().getString(R.string.choose_group),
                            view.getContext().getString(R.string.remove_group)
                    };
                } else {
                    items = new CharSequence[] {
                            view.getContext().getString(R.string.choose_group),
                            view.getContext().getString(R.string.remove_group),
                            view.getContext().getString(R.string.remove_account_short)
                    };
                }
                new AlertDialog.Builder(view.getContext()).setTitle(mIdentifier.getText().toString())
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Index 0 chooses a group, 1 clears it and 2 removes the account.
                                switch (i) {
                                    case 0:
                                        // The groups on offer are the distinct values in
                                        // "account_groups". The LinkedHashSet drops repeats and
                                        // the list is then sorted ignoring case. Example: {a:
                                        // "North", b: "north2", c: "North"} gives ["North",
                                        // "north2"] followed by the new-group item.
                                        LinkedHashSet<String> groupSet = new LinkedHashSet<>();

                                        for(Map.Entry<String,?> entry : mGroupsPref.getAll().entrySet()){
                                            groupSet.add(entry.getValue().toString());
                                        }
                                        ArrayList<String> groupsList = new ArrayList<>(groupSet);
                                        Collections.sort(groupsList, new Comparator<String>() {
                                            @Override
                                            public int compare(String s, String t1) {
                                                return s.compareToIgnoreCase(t1);
                                            }
                                        });

                                        // Existing groups followed by a last entry for creating a new one
                                        final CharSequence[] groupChar = new CharSequence[groupsList.size() + 1];
                                        int groupIter = 0;
                                        for(String group : groupsList){
                                            groupChar[groupIter] = group;
                                            groupIter++;
                                        }
                                        groupChar[groupIter] = view.getContext().getString(R.string.new_group);
                                        new AlertDialog.Builder(view.getContext()).setTitle(view.getContext().getString(R.string.choose_group))
                                                .setItems(groupChar, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // The last item opens a form for a new group name.
                                                        // Every other index is an existing group.
                                                        if(which == groupChar.length - 1){
                                                            final Dialog newGroupDialog = new Dialog(view.getContext());
                                                            View newGroupInput = LayoutInflater.from(view.getContext()).inflate(R.layout.dialog_input, null, false);
                                                            final MaterialEditText input = (MaterialEditText) newGroupInput.findViewById(R.id.input);
                                                            final TextView title = (TextView) newGroupInput.findViewById(R.id.dialog_title);
                                                            input.setHint(itemView.getContext().getString(R.string.group_name));
                                                            final View ok = newGroupInput.findViewById(R.id.ok);
                                                            title.setText(itemView.getContext().getString(R.string.group_name));
                                                            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                                @Override
                                                                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                                                    if (i == EditorInfo.IME_ACTION_DONE ||
                                                                            (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                                                        ok.callOnClick();
                                                                        return true;
                                                                    }
                                                                    return false;
                                                                }
                                                            });
                                                            ok.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    newGroupDialog.dismiss();
                                                                    // The form closes on OK in any case, but an empty
                                                                    // name saves nothing. A non-empty one becomes this
                                                                    // account's group and the rows are rebuilt.
                                                                    if (!input.getText().toString().isEmpty()) {
                                                                        mGroupsPref.edit()
                                                                                .putString(mIdentifier.getText().toString(), input.getText().toString())
                                                                                .apply();
                                                                        adapter.updateAccounts();
                                                                    }
                                                                }
                                                            });
                                                            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

                                                            if (newGroupDialog.getWindow() != null) {
                                                                lp.copyFrom(newGroupDialog.getWindow().getAttributes());
                                                                lp.width = (int) (DeviceProfile.getInstance().getScreenWidth(itemView.getContext()) / 1.1);
                                                                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                                            }
                                                            newGroupDialog.setContentView(newGroupInput);
                                                            newGroupDialog.show();
                                                            if (newGroupDialog.getWindow() != null) {
                                                                newGroupDialog.getWindow().setAttributes(lp);
                                                            }
                                                        } else {
                                                            // The chosen existing group replaces any earlier
                                                            // group for this account.
                                                            mGroupsPref.edit()
                                                                    .putString(mIdentifier.getText().toString(), groupChar[which].toString())
                                                                    .apply();
                                                            adapter.updateAccounts();
                                                        }
                                                    }
                                                }).setNegativeButton(view.getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                }).show();
                                        break;

                                    case 1:
                                        // Clears the account's group, and the row then shows
                                        // "none".
                                        mGroupsPref.edit().remove(mIdentifier.getText().toString()).apply();
                                        adapter.updateAccounts();
                                        break;
                                    case 2:
                                        // The account is removed from this kind's store and from
                                        // the groups. Its client is dropped from ClientsHelper so
                                        // no status stays behind. The list is rebuilt and
                                        // receivers are told through the same action that onPause
                                        // sends.
                                        mPrefs.edit().remove(mIdentifier.getText().toString()).apply();
                                        mGroupsPref.edit().remove(mIdentifier.getText().toString()).apply();
                                        if (ClientsHelper.getInstance().getClient(mIdentifier.getText().toString()) != null) {
                                            ClientsHelper.getInstance().removeClient(mIdentifier.getText().toString());
                                        }
                                        adapter.updateAccounts();
                                        itemView.getContext().sendBroadcast(new Intent("action_update_accounts"));
                                        dialogInterface.dismiss();
                                        break;
                                }
                            }
                        }).setNegativeButton(view.getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
            }
        }
    }
}
