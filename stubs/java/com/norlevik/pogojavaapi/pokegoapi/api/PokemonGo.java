// Stand-in for the game's client library: an in-process game client at a location.
package com.norlevik.pogojavaapi.pokegoapi.api;

import com.norlevik.pogojavaapi.pokegoapi.api.map.Map;
import com.norlevik.pogojavaapi.pokegoapi.api.player.PlayerProfile;
import com.norlevik.pogojavaapi.pokegoapi.auth.CredentialProvider;
import com.norlevik.pogojavaapi.pokegoapi.main.OnCheckChallengeRequestListener;
import com.norlevik.pogojavaapi.pokegoapi.util.MapPoint;
import com.norlevik.pogojavaapi.pokegoapi.util.PokeCallback;

import java.util.UUID;

import okhttp3.OkHttpClient;

public class PokemonGo implements MapPoint {
    private volatile boolean mLoggedIn;
    private volatile double mLatitude;
    private volatile double mLongitude;
    private final Map mMap = new Map(this);
    private final PlayerProfile mPlayerProfile = new PlayerProfile(this);
    private volatile OnCheckChallengeRequestListener mChallengeListener;
    private volatile boolean mInCheckChallenge;
    // The token of the captcha page handed out at the last login, until it is solved
    private volatile String mChallengeToken;

    public PokemonGo(OkHttpClient client, long udid, double latitude, double longitude, double altitude, float speed, float accuracy) {
        setLocation(latitude, longitude, altitude);
    }

    // The credentials were checked when the provider was made; an account asked for a captcha
    // gets the captcha page instead of the callback until it is solved
    public void login(final CredentialProvider credentialProvider, final PokeCallback<Void> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (credentialProvider.needsChallenge() && !mLoggedIn) {
                    mChallengeToken = UUID.randomUUID().toString();
                    mInCheckChallenge = true;
                    if (mChallengeListener != null) {
                        mChallengeListener.onCheckChallenge("data:text/html,<a href=\"unity:" + mChallengeToken + "\">I am not a robot</a>");
                    }
                    return;
                }
                mLoggedIn = true;
                callback.onResponse(null);
            }
        }).start();
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void setOnCheckChallengeRequestListener(OnCheckChallengeRequestListener listener) {
        mChallengeListener = listener;
    }

    public void setInCheckChallend(boolean inCheckChallenge) {
        mInCheckChallenge = inCheckChallenge;
    }

    // The token of the page handed out solves the captcha and completes the login
    public boolean solveChallenge(String token) {
        if (mChallengeToken == null || !mChallengeToken.equals(token)) {
            return false;
        }
        mChallengeToken = null;
        mInCheckChallenge = false;
        mLoggedIn = true;
        return true;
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
