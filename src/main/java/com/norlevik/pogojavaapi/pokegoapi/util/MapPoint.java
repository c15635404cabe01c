package com.norlevik.pogojavaapi.pokegoapi.util;

/**
 * A point on the map given by latitude and longitude.
 */
public interface MapPoint {
    double getLatitude();

    /**
     * Paired with getLatitude() to give one map position.
     */
    double getLongitude();
}
