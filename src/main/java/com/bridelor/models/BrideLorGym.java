/*
 * Wraps a Gym and the client that found it as a GYM-typed BrideLorModel, taking its id and
 * coordinates from the wrapped gym. Each instance carries a 30-second expiry that starts at
 * construction and is pushed forward by refreshExpiration.
 */
package com.bridelor.models;

import com.google.gson.JsonObject;
import com.norlevik.pogojavaapi.pokegoapi.api.map.fort.Gym;
import com.bridelor.helpers.ClientsHelper;

public class BrideLorGym extends BrideLorModel {
    private Gym mGym;
    private long mExpiration;

    public BrideLorGym(ClientsHelper.PokemonGoClient pokemonGoClient, Gym gym) {
        super(TYPE.GYM);
        this.pokemonGoClient = pokemonGoClient;
        mGym = gym;
        refreshExpiration();
    }

    public Gym getData() {
        return mGym;
    }

    @Override
    public String getId() {
        return mGym.getId();
    }

    @Override
    public JsonObject toJsonObject() {
        return null;
    }

    @Override
    public double getLatitude() {
        return mGym.getLatitude();
    }

    @Override
    public double getLongitude() {
        return mGym.getLongitude();
    }

    public long getExpiration() {
        return mExpiration;
    }

    /**
     * True once the clock is strictly past mExpiration: refreshed at t=1000 ms gives 31000, so
     * this stays false through t=31000 and turns true at t=31001.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() - mExpiration > 0;
    }

    public void refreshExpiration() {
        mExpiration = System.currentTimeMillis() + 30 * 1000L;
    }
}
