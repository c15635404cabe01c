// Stand-in for the game's client library: what one map request found.
package com.norlevik.pogojavaapi.pokegoapi.api.map;

import com.norlevik.pogojavaapi.pokegoapi.api.map.fort.Gym;
import com.norlevik.pogojavaapi.pokegoapi.api.map.fort.Pokestop;
import com.norlevik.pogojavaapi.pokegoapi.api.map.pokemon.CatchablePokemon;

import java.util.ArrayList;
import java.util.Collection;

public class MapObjects {
    final Collection<CatchablePokemon> mCatchablePokemons = new ArrayList<>();
    final Collection<Gym> mGyms = new ArrayList<>();
    final Collection<Pokestop> mPokestops = new ArrayList<>();

    public Collection<CatchablePokemon> getCatchablePokemons() {
        return mCatchablePokemons;
    }

    public Collection<Gym> getGyms() {
        return mGyms;
    }

    public Collection<Pokestop> getPokestops() {
        return mPokestops;
    }
}
