// Stand-in for the game's client library: the answer to a request, given on a background thread.
package com.norlevik.pogojavaapi.pokegoapi.util;

public abstract class PokeCallback<T> {
    public abstract void onResponse(T result);

    public void onError(Throwable error) {
    }
}
