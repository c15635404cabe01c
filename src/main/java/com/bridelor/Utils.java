/*
 * Gathers stateless helpers used across the app: logging under one tag, checks for services,
 * permissions, GPS, overlays and packages, asset reading, unit and time formatting, and reverse
 * geocoding with a coordinate fallback.
 */
package com.bridelor;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class Utils {

    public static void log(String msg) {
        Log.d("BrideLor", msg);
    }

    /**
     * Compares the class name with every running service the system reports and returns true on
     * the first match.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when fine location is already granted. With ask set it also starts the
     * system request, whose answer arrives later in the activity's permission callback, so this
     * call still returns false.
     */
    public static boolean doWeHavePermission(Activity activity, boolean ask) {
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (ask) {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
        return false;
    }

    public static boolean isGpsEnabled(Context context) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Uses the system-wide density and truncates the result; for example 3 dp at density 1.5 gives
     * 4.5, returned as 4.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Copies the asset in 4 KB chunks until read returns -1, then decodes the whole buffer as
     * UTF-8 at once, so multi-byte characters split across chunks still decode correctly.
     */
    public static String readFromAssets(Context context, String name) throws IOException {
        InputStream in = context.getAssets().open(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public static String formatInterval(long ms) {
        // Minutes are not capped at 59. For example 125000 ms gives 2 minutes and 125 % 60 = 5
        // seconds, so "2:05", and 3700000 ms gives "61:40".
        return String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60);
    }

    public static boolean checkOverlayPermission(Context context) {
        // Before Android M overlays need no runtime grant. Otherwise, when the grant is missing,
        // the settings screen for this package opens in a new task, which Android requires when
        // the context is not an activity, and false is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
            return true;
        }
        context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return false;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Flag 0 asks for no extra package details; only whether the lookup throws
            // NameNotFoundException matters here.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getAddressFromLatLng(Context context, LatLng latLng) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(latLng.latitude, latLng.longitude, 1);
            // Asks for at most one result and uses its first address line. Any failure, including
            // geocoder errors, falls through to plain "lat, lng" text.
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            log(e.toString());
        }
        return latLng.latitude + ", " + latLng.longitude;
    }

    public static String getTimeAgo(long ms, Context context) {
        // Resolution is whole minutes relative to now, giving text such as "5 minutes ago".
        return DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
