/*
 * Wraps a Pokestop, the client that found it and a lure flag as a POKESTOP-typed BrideLorModel,
 * taking its id and coordinates from the wrapped pokestop. Like BrideLorGym, it holds a 30-second
 * expiry that starts in the constructor and is renewed by refreshExpiration.
 */
package com.bridelor.models;

import com.google.gson.JsonObject;
import com.norlevik.pogojavaapi.pokegoapi.api.map.fort.Pokestop;
import com.bridelor.helpers.ClientsHelper;

public class BrideLorPokestop extends BrideLorModel {
    private Pokestop mPokestop;
    /**
     * Fixed at construction, since no setter exists.
     */
    private boolean mHasLure = false;
    private long mExpiration;

    public BrideLorPokestop(ClientsHelper.PokemonGoClient pokemonGoClient, Pokestop pokestop, boolean hasLure) {
        super(TYPE.POKESTOP);
        this.pokemonGoClient = pokemonGoClient;
        mPokestop = pokestop;
        mHasLure = hasLure;
        refreshExpiration();
    }

    public Pokestop getData() {
        return mPokestop;
    }

    @Override
    public String getId() {
        return mPokestop.getId();
    }

    @Override
    public JsonObject toJsonObject() {
        return null;
    }

    @Override
    public double getLatitude() {
        return mPokestop.getLatitude();
    }

    @Override
    public double getLongitude() {
        return mPokestop.getLongitude();
    }

    public long getExpiration() {
        return mExpiration;
    }

    /**
     * Strictly after mExpiration: at exactly that millisecond it is still not expired.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() - mExpiration > 0;
    }

    public void refreshExpiration() {
        mExpiration = System.currentTimeMillis() + 30 * 1000L;
    }

    public boolean hasLure() {
        return mHasLure;
    }
}
