// Stand-in for the game's client library: the map objects around the client's location, computed from cells of the world.
package com.norlevik.pogojavaapi.pokegoapi.api.map;

import com.norlevik.pogojavaapi.pokegoapi.api.PokemonGo;
import com.norlevik.pogojavaapi.pokegoapi.api.map.fort.Gym;
import com.norlevik.pogojavaapi.pokegoapi.api.map.fort.Pokestop;
import com.norlevik.pogojavaapi.pokegoapi.api.map.pokemon.CatchablePokemon;
import com.norlevik.pogojavaapi.pokegoapi.exceptions.LoginFailedException;
import com.norlevik.pogojavaapi.pokegoapi.exceptions.RemoteServerException;

import java.util.Random;

import POGOProtos.Enums.TeamColorOuterClass;

/**
 * Builds the map objects locally from the clock and from random generators seeded with each grid
 * cell's number, unlike the game's client library, which asks the game's server; a cell therefore
 * gives the same gyms and stop positions on every call, and only objects within about 100 m of the
 * client's location are returned.
 */
public class Map {
    private static final double CELL = 0.001;
    private static final double RADIUS_M = 100;
    private static final double M_PER_DEGREE = 111320;
    private static final long SPAWN_WINDOW = 15 * 60 * 1000L;
    private static final long LURE_WINDOW = 30 * 60 * 1000L;

    private final PokemonGo mApi;

    public Map(PokemonGo api) {
        mApi = api;
    }

    public MapObjects getMapObjects() throws LoginFailedException, RemoteServerException {
        if (!mApi.isLoggedIn()) {
            throw new LoginFailedException("not logged in");
        }
        double lat = mApi.getLatitude();
        double lng = mApi.getLongitude();
        double cos = Math.cos(Math.toRadians(lat));
        long now = System.currentTimeMillis();
        long ci = (long) Math.floor(lat / CELL);
        long cj = (long) Math.floor(lng / CELL);
        long spanJ = (long) Math.ceil(RADIUS_M / (M_PER_DEGREE * CELL * cos));
        MapObjects objects = new MapObjects();
        for (long i = ci - 1; i <= ci + 1; i++) {
            for (long j = cj - spanJ; j <= cj + spanJ; j++) {
                long cell = i * 1000003L + j;
                Random r = new Random(cell);
                int spawnPoints = r.nextInt(3);
                for (int k = 0; k < spawnPoints; k++) {
                    double pLat = (i + r.nextDouble()) * CELL;
                    double pLng = (j + r.nextDouble()) * CELL;
                    long phase = (long) (r.nextDouble() * SPAWN_WINDOW);
                    // Each spawn point shows one creature per window, gone at the window's end
                    long expiration = ((now - phase) / SPAWN_WINDOW + 1) * SPAWN_WINDOW + phase;
                    if (isNear(lat, lng, cos, pLat, pLng)) {
                        Random spawn = new Random((cell * 31 + k) ^ expiration);
                        objects.mCatchablePokemons.add(new CatchablePokemon(spawn.nextLong(), 1 + spawn.nextInt(151), pLat, pLng, expiration));
                    }
                }
                if (r.nextInt(6) == 0) {
                    double pLat = (i + r.nextDouble()) * CELL;
                    double pLng = (j + r.nextDouble()) * CELL;
                    TeamColorOuterClass.TeamColor team = TeamColorOuterClass.TeamColor.values()[r.nextInt(4)];
                    if (isNear(lat, lng, cos, pLat, pLng)) {
                        objects.mGyms.add(new Gym("g" + i + "_" + j, pLat, pLng, team));
                    }
                }
                if (r.nextInt(3) == 0) {
                    double pLat = (i + r.nextDouble()) * CELL;
                    double pLng = (j + r.nextDouble()) * CELL;
                    long window = now / LURE_WINDOW;
                    long lureExpiration = new Random(cell ^ window).nextInt(4) == 0 ? (window + 1) * LURE_WINDOW : 0;
                    if (isNear(lat, lng, cos, pLat, pLng)) {
                        objects.mPokestops.add(new Pokestop("s" + i + "_" + j, pLat, pLng, lureExpiration));
                    }
                }
            }
        }
        return objects;
    }

    private static boolean isNear(double lat, double lng, double cos, double pLat, double pLng) {
        double dy = (pLat - lat) * M_PER_DEGREE;
        double dx = (pLng - lng) * M_PER_DEGREE * cos;
        return dx * dx + dy * dy <= RADIUS_M * RADIUS_M;
    }
}
