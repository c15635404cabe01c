// Stand-in for the game's client library: an in-process game client at a location.
package com.norlevik.pogojavaapi.pokegoapi.api;

import com.norlevik.pogojavaapi.pokegoapi.api.map.Map;
import com.norlevik.pogojavaapi.pokegoapi.api.player.PlayerProfile;
import com.norlevik.pogojavaapi.pokegoapi.auth.CredentialProvider;
import com.norlevik.pogojavaapi.pokegoapi.main.OnCheckChallengeRequestListener;
import com.norlevik.pogojavaapi.pokegoapi.util.MapPoint;
import com.norlevik.pogojavaapi.pokegoapi.util.PokeCallback;

import okhttp3.OkHttpClient;

public class PokemonGo implements MapPoint {
    private volatile boolean mLoggedIn;
    private volatile double mLatitude;
    private volatile double mLongitude;
    private final Map mMap = new Map(this);
    private final PlayerProfile mPlayerProfile = new PlayerProfile(this);

    public PokemonGo(OkHttpClient client, long udid, double latitude, double longitude, double altitude, float speed, float accuracy) {
        setLocation(latitude, longitude, altitude);
    }

    // The credentials were checked when the provider was made
    public void login(CredentialProvider credentialProvider, final PokeCallback<Void> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mLoggedIn = true;
                callback.onResponse(null);
            }
        }).start();
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    // The stand-in server never asks for a captcha
    public void setOnCheckChallengeRequestListener(OnCheckChallengeRequestListener listener) {
    }

    public void setInCheckChallend(boolean inCheckChallenge) {
    }

    public void setLocation(double latitude, double longitude, double altitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    @Override
    public double getLatitude() {
        return mLatitude;
    }

    @Override
    public double getLongitude() {
        return mLongitude;
    }

    public Map getMap() {
        return mMap;
    }

    public PlayerProfile getPlayerProfile() {
        return mPlayerProfile;
    }
}
