// Stand-in for the game's client library: a creature on the map until its expiration time.
package com.norlevik.pogojavaapi.pokegoapi.api.map.pokemon;

import com.norlevik.pogojavaapi.pokegoapi.api.map.pokemon.encounter.EncounterResult;
import com.norlevik.pogojavaapi.pokegoapi.util.MapPoint;
import com.norlevik.pogojavaapi.pokegoapi.util.PokeCallback;

import POGOProtos.Enums.PokemonIdOuterClass;

public class CatchablePokemon implements MapPoint {
    private final long mEncounterId;
    private final PokemonIdOuterClass.PokemonId mPokemonId;
    private final double mLatitude;
    private final double mLongitude;
    private final long mExpirationTimestampMs;

    public CatchablePokemon(long encounterId, int number, double latitude, double longitude, long expirationTimestampMs) {
        mEncounterId = encounterId;
        mPokemonId = new PokemonIdOuterClass.PokemonId(number);
        mLatitude = latitude;
        mLongitude = longitude;
        mExpirationTimestampMs = expirationTimestampMs;
    }

    public long getEncounterId() {
        return mEncounterId;
    }

    public PokemonIdOuterClass.PokemonId getPokemonId() {
        return mPokemonId;
    }

    @Override
    public double getLatitude() {
        return mLatitude;
    }

    @Override
    public double getLongitude() {
        return mLongitude;
    }

    public long getExpirationTimestampMs() {
        return mExpirationTimestampMs;
    }

    /**
     * Answers on a new thread with an encounter computed from the encounter id alone, without
     * asking any server, and never calls onError.
     */
    public void encounterPokemon(final PokeCallback<EncounterResult> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(new EncounterResult(mEncounterId));
            }
        }).start();
    }
}
