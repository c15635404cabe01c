/*
 * Keeps a process-wide registry of game clients keyed by account string; each entry is a mutable
 * PokemonGoClient holding the API object, account model, connection status and last scan data.
 */
package com.bridelor.helpers;

import android.location.Location;

import com.norlevik.pogojavaapi.pokegoapi.api.PokemonGo;
import com.bridelor.Utils;
import com.bridelor.models.AccountModel;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ClientsHelper {

    /**
     * Static, so every instance of this helper sees the same map; the concurrent map lets threads
     * add and remove clients while others read.
     */
    private static ConcurrentHashMap<String, PokemonGoClient> sClients = new ConcurrentHashMap<String, PokemonGoClient>();
    private static ClientsHelper sInstance;

    public static ClientsHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ClientsHelper();
        }
        return sInstance;
    }

    /**
     * An existing entry for the same account is replaced.
     */
    public void addClient(String account, PokemonGoClient pokemonGo) {
        Utils.log("adding client: " + account);
        sClients.put(account, pokemonGo);
    }

    public PokemonGoClient getClient(String account) {
        return sClients.get(account);
    }

    public ArrayList<PokemonGoClient> getClients() {
        // Returns a copy, so changes to the list do not alter the registry.
        return new ArrayList<>(sClients.values());
    }

    public void removeClient(String acct) {
        sClients.remove(acct);
    }

    public void clearClients() {
        sClients.clear();
    }

    public static class PokemonGoClient {
        public STATUS status = STATUS.NOT_CONNECTED;
        public Location lastScan;
        public long lastScanTimestamp;
        public AccountModel accountModel;
        public PokemonGo pokemonGo;
        public int scanId;
        public String checkChallengeUrl;

        public enum STATUS {
            NOT_CONNECTED,
            CONNECTED,
            LOGIN_FAILED,
            BANNED,
            REQUEST_CAPTCHA
        }
    }
}
