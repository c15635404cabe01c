/*
 * Abstract base for map objects. It fixes the object TYPE at construction, keeps a public client
 * field that subclasses assign themselves, and makes each subclass supply an id, a JSON form and
 * coordinates.
 */
package com.bridelor.models;

import com.google.gson.JsonObject;
import com.bridelor.helpers.ClientsHelper;

public abstract class BrideLorModel {
    public ClientsHelper.PokemonGoClient pokemonGoClient;
    public enum TYPE {POKEMON, GYM, POKESTOP}
    private TYPE mObjectType;

    public BrideLorModel(TYPE objectType) {
        mObjectType = objectType;
    }

    public ClientsHelper.PokemonGoClient getClient() {
        return this.pokemonGoClient;
    }

    public TYPE getObjectType() {
        return mObjectType;
    }

    public abstract String getId();
    public abstract JsonObject toJsonObject();
    public abstract double getLatitude();
    public abstract double getLongitude();
}
