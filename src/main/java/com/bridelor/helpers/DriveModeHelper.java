/*
 * Runs drive mode: while it is on, it gets a high-accuracy location fix from the fused location
 * provider, passes the fix to the activity, disconnects, and asks again 30 seconds later.
 * toggleDriveMode turns it on only when GPS is enabled and permission is held; otherwise checkGps
 * queries the location settings and may open the system resolution dialog or show an error
 * snackbar. Turning it on connects the client, and for a client built here the onConnected
 * callback makes the actual request. Turning it off cancels the pending delay, removes updates,
 * disconnects, and interrupts any running scan.
 */
package com.bridelor.helpers;

import android.content.IntentSender;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.bridelor.R;
import com.bridelor.Utils;
import com.bridelor.activities.BrideLorActivity;
import com.bridelor.services.ScanService;

public class DriveModeHelper implements LocationListener, GoogleApiClient.ConnectionCallbacks {

    private BrideLorActivity mActivity;

    /**
     * Its color shows the state: red while drive mode is on, dark gray while it is off.
     */
    private FloatingActionButton mToggle;

    /**
     * Set before the first request and read by the delayed re-request, so a fix that arrives after
     * turning off schedules nothing further.
     */
    private boolean mIsInDriveMode = false;

    /**
     * Comes from the constructor or is built lazily in requestLocationUpdate; only a client built
     * there has this class as its connection callback.
     */
    private GoogleApiClient mGoogleApiClient;

    // Runs the delayed request for the next location; cleared when drive mode goes off
    private final Handler mHandler = new Handler();

    public DriveModeHelper(BrideLorActivity activity, GoogleApiClient client, FloatingActionButton toggle){
        mActivity = activity;
        mGoogleApiClient = client;
        mToggle = toggle;
    }

    public void toggleDriveMode(){
        if(!mIsInDriveMode) {
            // With GPS off, the settings check takes over and turns drive mode on by itself on
            // success; with GPS on, the permission check decides, and without permission nothing
            // changes here.
            if(!Utils.isGpsEnabled(mActivity)){
                checkGps();
            }
            else if(Utils.doWeHavePermission(mActivity, true)) {
                enableDriveMode();
            }
        }
        else{
            disableDriveMode();
        }
    }

    public void enableDriveMode(){
        Utils.log("enable drive");
        mIsInDriveMode = true;
        mToggle.setColorNormal(Color.parseColor("#F44336"));
        requestLocationUpdate();
    }

    public void disableDriveMode(){
        Utils.log("disable drive");
        mIsInDriveMode = false;
        mToggle.setColorNormal(Color.DKGRAY);
        // A null token removes every pending runnable on this handler, which cancels the next
        // scheduled request.
        mHandler.removeCallbacksAndMessages(null);

        if(mGoogleApiClient != null) {
            // Updates are removed only on a connected client, but disconnect runs either way.
            if(mGoogleApiClient.isConnected()){
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }

            mGoogleApiClient.disconnect();
        }

        // Stops any scan still running for this activity.
        ScanService.Scanner.getInstance(mActivity).forceInterruptScan();
    }

    public boolean isInDriveMode(){
        return mIsInDriveMode;
    }

    private String getString(int res){
        return mActivity.getString(res);
    }

    public void checkGps(){

        // A separate short-lived client is used only for the settings check, and it is
        // disconnected once the result arrives, whatever the status.
        final GoogleApiClient apiClient = new GoogleApiClient.Builder(mActivity)
                .addApi(LocationServices.API)
                .build();
        apiClient.connect();
        // A default request is what gets checked here, not the high-accuracy one used for fixes.
        LocationRequest locationRequest = new LocationRequest();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {

                    case LocationSettingsStatusCodes.SUCCESS:
                        if (Utils.doWeHavePermission(mActivity, true)) {
                            enableDriveMode();
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // The system dialog reports the user's choice back to the activity
                            // under request code 1001.
                            status.startResolutionForResult(mActivity, 1001);
                        } catch (IntentSender.SendIntentException e) {
                            showGpsDisabledError();
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        showGpsDisabledError();
                        break;
                }

                apiClient.disconnect();
            }
        });
    }

    private void requestLocationUpdate(){

        // Lazily builds a client, with this object as the connection callback and the activity as
        // the failure listener, when none was given.
        if(mGoogleApiClient == null) {
            Utils.log("creating the client");
            mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                    .addOnConnectionFailedListener(mActivity)
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        else {
            Utils.log("Google api client is created");
        }
        // When not connected it only connects, and the request follows when onConnected calls back
        // into this method; when connected it asks for updates right away.
        if (!mGoogleApiClient.isConnected()) {
            Utils.log("connecting the client");
            mGoogleApiClient.connect();
        }
        else {
            Utils.log("Google api client is connected");
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        }
    }

    @Override
    public void onLocationChanged(final Location location) {

        Utils.log("DriveMode: " + location.toString());
        // Disconnecting after the first fix ends this round of updates; the next round reconnects
        // through requestLocationUpdate.
        mGoogleApiClient.disconnect();

        // The activity's handler is run on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.onDriveModeLocationUpdate(location);
            }
        });
        // Ask for the next location after a pause while drive mode is still on
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the 30000 ms delay ends, so switching off during the wait stops the
                // loop; a fix at t seconds leads to the next request at t+30.
                if(isInDriveMode()) {
                    requestLocationUpdate();
                }
            }
        }, 30000);
    }

    private void showGpsDisabledError(){
        // Red multi-line snackbar at the top telling the user that GPS is disabled.
        SnackbarManager.show(
                Snackbar.with(mActivity)
                        .type(SnackbarType.MULTI_LINE)
                        .text(getString(R.string.bridelor_gps_disabled))
                        .color(Color.parseColor("#F44336"))
                        .textColor(Color.WHITE)
                        .position(Snackbar.SnackbarPosition.TOP)
                        .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                        .animation(true));
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Runs once the client connects; requestLocationUpdate now takes the connected branch and
        // asks for updates.
        requestLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is passed on to the activity to handle.
        mActivity.onConnectionSuspended(i);
    }
}
