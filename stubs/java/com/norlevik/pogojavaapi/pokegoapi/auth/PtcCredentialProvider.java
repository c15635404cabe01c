// Stand-in for the game's client library: a PTC account (user, password), checked at once.
package com.norlevik.pogojavaapi.pokegoapi.auth;

import com.norlevik.pogojavaapi.pokegoapi.exceptions.LoginFailedException;
import com.norlevik.pogojavaapi.pokegoapi.exceptions.RemoteServerException;

import java.util.UUID;

import okhttp3.OkHttpClient;

public class PtcCredentialProvider extends CredentialProvider {
    private final String mTokenId = UUID.randomUUID().toString();

    public PtcCredentialProvider(OkHttpClient client, String user, String password) throws LoginFailedException, RemoteServerException {
        super("ptc." + user, password);
    }

    public String getTokenId() {
        return mTokenId;
    }
}
