// Stand-in for the game's client library: a gym and the team holding it.
package com.norlevik.pogojavaapi.pokegoapi.api.map.fort;

import com.norlevik.pogojavaapi.pokegoapi.util.MapPoint;

import POGOProtos.Enums.TeamColorOuterClass;

public class Gym implements MapPoint {
    private final String mId;
    private final double mLatitude;
    private final double mLongitude;
    private final TeamColorOuterClass.TeamColor mOwnedByTeam;

    public Gym(String id, double latitude, double longitude, TeamColorOuterClass.TeamColor ownedByTeam) {
        mId = id;
        mLatitude = latitude;
        mLongitude = longitude;
        mOwnedByTeam = ownedByTeam;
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

    public TeamColorOuterClass.TeamColor getOwnedByTeam() {
        return mOwnedByTeam;
    }
}
