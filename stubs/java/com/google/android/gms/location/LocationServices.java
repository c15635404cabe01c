// Stand-in for the Play services location APIs: hands on to Android's LocationManager (GPS provider).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;

public final class LocationServices {

    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final LocationSettingsApi SettingsApi = new LocationSettingsApi();

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static final class FusedLocationProviderApi {

        private final HashMap<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

        public Location getLastLocation(GoogleApiClient client) {
            // Reads only the GPS provider's cached fix, not the fused location of the real API.
            return getLocationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        // A listener gets one request at a time; a disconnected client delivers no more locations.
        public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener androidListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (client.isConnected()) {
                        listener.onLocationChanged(location);
                    } else {
                        removeLocationUpdates(client, listener);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            mListeners.put(listener, androidListener);
            // The request is ignored: GPS updates come as often as the provider gives them,
            // whereas the real API follows the request's priority and interval.
            getLocationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, androidListener, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener androidListener = mListeners.remove(listener);
            if (androidListener != null) {
                getLocationManager(client).removeUpdates(androidListener);
            }
        }
    }

    public static final class LocationSettingsApi {

        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            boolean gps = getLocationManager(client).isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Answers only from whether GPS is on and never gives SETTINGS_CHANGE_UNAVAILABLE,
            // unlike the real check, which weighs what the request needs.
            return new PendingResult<>(new LocationSettingsResult(new Status(gps ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED)));
        }
    }
}
