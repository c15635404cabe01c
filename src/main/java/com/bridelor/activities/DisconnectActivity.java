/*
 * Logs the user out: it deletes the saved Google and PTC credentials from the "prefs" store, shows
 * an interstitial ad, and once the ad closes it clears the cached clients and opens the login
 * screen. The credentials are removed before the ad loads, so they are gone even if the ad is
 * never closed. Lifecycle and permission callbacks are passed to the ad helper before the
 * superclass.
 */
package com.bridelor.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bridelor.R;
import com.bridelor.helpers.AdHelper;
import com.bridelor.helpers.ClientsHelper;

public class DisconnectActivity extends BrideLorBaseActivity {

    private AdHelper mAdHelper = new AdHelper(this);

    @Override
    public void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
        setContentView(R.layout.activity_disconnect);

        // apply() writes in the background; the keys are removed from the in-memory preferences at
        // once, so later reads in this process already see them gone.
        getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().remove("gemail").remove("gepass").apply();
        getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().remove("ptcuser").remove("ptcpass").apply();

        View v = getWindow().getDecorView();
        // Everything after logout waits for this callback: clients stay cached and the login
        // screen is not shown until the ad is closed.
        mAdHelper.loadInterstitial(v, new AdHelper.OnInterstitialClosed() {
            @Override public void onClosed() {
                ClientsHelper.getInstance().clearClients();
                startActivity(new Intent(DisconnectActivity.this, LoginActivity.class));
                // finish() removes this activity from the back stack, so back from the login
                // screen does not return here.
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        mAdHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        mAdHelper.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mAdHelper.onResume();
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mAdHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
