// Stand-in for the game's client library: a stop, lured until its lure expires.
package com.norlevik.pogojavaapi.pokegoapi.api.map.fort;

import com.norlevik.pogojavaapi.pokegoapi.util.MapPoint;

public class Pokestop implements MapPoint {
    private final String mId;
    private final double mLatitude;
    private final double mLongitude;
    private final long mLureExpirationMs;

    public Pokestop(String id, double latitude, double longitude, long lureExpirationMs) {
        mId = id;
        mLatitude = latitude;
        mLongitude = longitude;
        mLureExpirationMs = lureExpirationMs;
    }

    public String getId() {
        return mId;
    }

    @Override
    public double getLatitude() {
        return mLatitude;
    }

    @Override
    public double getLongitude() {
        return mLongitude;
    }

    public boolean hasLure() {
        return mLureExpirationMs > System.currentTimeMillis();
    }
}
