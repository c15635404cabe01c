/*
 * Callback that receives each location fix obtained during drive mode.
 */
package com.bridelor.api;

import android.location.Location;

public interface DriveModeApis {
    void onDriveModeLocationUpdate(Location location);
}
