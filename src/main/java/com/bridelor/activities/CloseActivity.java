package com.bridelor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.bridelor.BrideLorController;
import com.bridelor.helpers.AdHelper;

public class CloseActivity extends AppCompatActivity {

    private AdHelper mAdHelper = new AdHelper(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = new View(this);
        setContentView(v);
        mAdHelper.loadInterstitial(v, new AdHelper.OnInterstitialClosed() {
            @Override public void onClosed() {
                kill();
            }
        });
    }

    private void kill() {
        sendBroadcast(new Intent("com.bridelor.stop_scan_service"));
        sendBroadcast(new Intent("com.bridelor.stop_service"));

        //End main activity
        if(BrideLorController.getInstance().getBrideLorActivity() != null) {
            BrideLorController.getInstance().getBrideLorActivity().finishAffinity();
        }

        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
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
    public void onBackPressed() {
        kill();
        super.onBackPressed();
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
