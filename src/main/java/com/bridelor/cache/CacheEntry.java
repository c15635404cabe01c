/*
 * Builder-style record of one map query result at a point: the Pokémon, gyms and Pokestops found
 * there and when they were fetched; each setter returns this so the calls can be chained.
 */
package com.bridelor.cache;

import com.google.android.gms.maps.model.LatLng;
import com.norlevik.pogojavaapi.pokegoapi.api.map.fort.Gym;
import com.norlevik.pogojavaapi.pokegoapi.api.map.fort.Pokestop;
import com.norlevik.pogojavaapi.pokegoapi.api.map.pokemon.CatchablePokemon;

import java.util.Collection;

public class CacheEntry {
    /**
     * Milliseconds since the epoch; MapCache.getEntry compares this with System.currentTimeMillis
     * to expire an entry after 45 seconds.
     */
    public long mWhen;
    /**
     * MapCache.putEntry uses this as the map key, so it must be set before the entry is stored.
     */
    public LatLng mLatLng;
    public Collection<CatchablePokemon> mPokemon;
    public Collection<Gym> mGyms;
    public Collection<Pokestop> mPokestops;

    public CacheEntry setLatLng(LatLng latLng) {
        mLatLng = latLng;
        return this;
    }

    public CacheEntry setWhen(long when) {
        mWhen = when;
        return this;
    }

    public CacheEntry setPokemon(Collection<CatchablePokemon> catchablePokemons) {
        mPokemon = catchablePokemons;
        return this;
    }

    public CacheEntry setGyms(Collection<Gym> gyms) {
        mGyms = gyms;
        return this;
    }

    public CacheEntry setPokestops(Collection<Pokestop> pokestops) {
        mPokestops = pokestops;
        return this;
    }

}
