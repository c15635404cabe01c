/*
 * Signs a user in with Google or PTC credentials on a new background thread, retries failures,
 * saves the working credentials in the "prefs" shared preferences and reports the outcome to
 * LoginActivity on its UI thread. Both login methods follow the same path: check permission, then
 * construct the credential provider, which is where login errors surface as exceptions. On success
 * they store the credentials and call onLoggedIn; otherwise they call onLoginFailed or
 * onAsyncException. A retry re-enters the same public method with retry increased, so each retry
 * runs on a fresh thread.
 */
package com.bridelor.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norlevik.pogojavaapi.pokegoapi.auth.GoogleAutoCredentialProvider;
import com.norlevik.pogojavaapi.pokegoapi.auth.PtcCredentialProvider;
import com.norlevik.pogojavaapi.pokegoapi.exceptions.AsyncPokemonGoException;
import com.norlevik.pogojavaapi.pokegoapi.exceptions.LoginFailedException;
import com.norlevik.pogojavaapi.pokegoapi.exceptions.RemoteServerException;
import com.bridelor.BrideLorApp;
import com.bridelor.Utils;
import com.bridelor.activities.GoogleRegisterActivity;
import com.bridelor.activities.LoginActivity;

public class LoginHelper {

    private static LoginHelper sInstance;

    public static LoginHelper getInstance() {
        if (sInstance == null) {
            sInstance = new LoginHelper();
        }
        return sInstance;
    }

    public void registerNewAccount(final LoginActivity activity) {
        Intent i = new Intent(activity, GoogleRegisterActivity.class);
        // The result returns to the activity's onActivityResult with request code 1300, which that
        // handler must match.
        activity.startActivityForResult(i, 1300);
    }

    /**
     * Pass retry as 0 for a first attempt. Failures retry while retry < 2, so starting from 0 up
     * to three attempts run (retry 0, 1, 2) before a failure is reported. Nothing happens when
     * Utils.doWeHavePermission returns false.
     */
    public void loginWithGoogle(final LoginActivity activity, final String email, final String password, final int retry) {
        if (Utils.doWeHavePermission(activity, true)) {
            Thread loginThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Read on the worker thread and written only after a successful login.
                    final SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    try {
                        // Only the constructor's exceptions matter here; the provider object is
                        // discarded, and a normal return means login succeeded.
                        new GoogleAutoCredentialProvider(
                                BrideLorApp.getClient(activity, email),
                                email,
                                password);
                    } catch (RemoteServerException | LoginFailedException e) {
                        Utils.log("1: onRemoteOrLoginException: " + e.toString());
                        e.printStackTrace();
                        // A message mentioning a ban is reported at once through onAsyncException,
                        // with no retry.
                        if (e.getMessage().contains("banned")) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.onAsyncException();
                                }
                            });
                        } else {
                            if (retry < 2) {
                                try {
                                    // Waits 150 ms before retrying; an interrupt only cuts the
                                    // wait short, and the retry still runs.
                                    Thread.sleep(150);
                                } catch (InterruptedException e1) {
                                }
                                // The recursive call starts a new thread and returns, so this
                                // thread ends at the return below.
                                loginWithGoogle(activity, email, password, retry + 1);
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.onLoginFailed();
                                    }
                                });
                            }
                        }
                        return;
                    } catch (AsyncPokemonGoException e) {
                        // Async errors retry the same way, but after the last attempt they report
                        // onAsyncException instead of onLoginFailed.
                        Utils.log("1: onAsyncException: " + e.toString());
                        if (retry < 2) {
                            try {
                                Thread.sleep(150);
                            } catch (InterruptedException e1) {
                            }
                            loginWithGoogle(activity, email, password, retry + 1);
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.onAsyncException();
                                }
                            });
                        }
                        return;
                    }

                    // Saving the Google credentials removes the PTC keys, so the preferences hold
                    // only one account type at a time; apply writes asynchronously.
                    prefs.edit().remove("ptcuser").remove("ptcpass").putString("gemail", email).putString("gepass", password).apply();

                    // The callbacks touch the activity's UI, so they are posted with runOnUiThread
                    // instead of being called from the login thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.onLoggedIn();
                        }
                    });
                }
            });
            loginThread.setPriority(Thread.MAX_PRIORITY);
            loginThread.start();
        }
    }

    /**
     * Mirrors loginWithGoogle for PTC accounts, with the same retry count, ban check and
     * callbacks; only the provider and the saved keys differ.
     */
    public void loginWithPtc(final LoginActivity activity, final String user, final String password, final int retry) {
        if (Utils.doWeHavePermission(activity, true)) {
            Thread loginThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

                    try {
                        new PtcCredentialProvider(
                                BrideLorApp.getClient(activity, user),
                                user,
                                password);
                    } catch (RemoteServerException | LoginFailedException e) {
                        Utils.log("1: onRemoteOrLoginException: " + e.toString());
                        e.printStackTrace();
                        if (e.getMessage().contains("banned")) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.onAsyncException();
                                }
                            });
                        } else {
                            if (retry < 2) {
                                try {
                                    Thread.sleep(150);
                                } catch (InterruptedException e1) {
                                }
                                loginWithPtc(activity, user, password, retry + 1);
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.onLoginFailed();
                                    }
                                });

                            }
                        }
                        return;
                    } catch (AsyncPokemonGoException e) {
                        Utils.log("1: onAsyncException: " + e.toString());
                        if (retry < 2) {
                            try {
                                Thread.sleep(150);
                            } catch (InterruptedException e1) {
                            }
                            loginWithPtc(activity, user, password, retry + 1);
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.onAsyncException();
                                }
                            });
                        }
                        return;
                    }

                    // Stores ptcuser and ptcpass and removes the Google keys, the reverse of
                    // loginWithGoogle, so a later Google login replaces this one.
                    prefs.edit().remove("gemail").remove("gepass").putString("ptcuser", user).putString("ptcpass", password).apply();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.onLoggedIn();
                        }
                    });
                }
            });
            loginThread.setPriority(Thread.MAX_PRIORITY);
            loginThread.start();
        }
    }
}
