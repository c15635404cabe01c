// Stand-in for the game's client library: the signed-in player.
package com.norlevik.pogojavaapi.pokegoapi.api.player;

import com.norlevik.pogojavaapi.pokegoapi.api.PokemonGo;
import com.norlevik.pogojavaapi.pokegoapi.exceptions.LoginFailedException;
import com.norlevik.pogojavaapi.pokegoapi.util.PokeCallback;

public class PlayerProfile {
    private final PokemonGo mApi;

    public PlayerProfile(PokemonGo api) {
        mApi = api;
    }

    /**
     * Fetches nothing: the same object is handed back unchanged, and only the logged-in check
     * decides between onResponse and onError.
     */
    public void updateProfile(final PokeCallback<PlayerProfile> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mApi.isLoggedIn()) {
                    callback.onResponse(PlayerProfile.this);
                } else {
                    callback.onError(new LoginFailedException("not logged in"));
                }
            }
        }).start();
    }

    public void sendChallenge(final String token, final PokeCallback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(mApi.solveChallenge(token));
            }
        }).start();
    }
}
