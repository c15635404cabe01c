// Stand-in for the game's client library: a Google account (e-mail, password), checked at once.
package com.norlevik.pogojavaapi.pokegoapi.auth;

import com.norlevik.pogojavaapi.pokegoapi.exceptions.LoginFailedException;
import com.norlevik.pogojavaapi.pokegoapi.exceptions.RemoteServerException;

import okhttp3.OkHttpClient;

public class GoogleAutoCredentialProvider extends CredentialProvider {
    public GoogleAutoCredentialProvider(OkHttpClient client, String email, String password) throws LoginFailedException, RemoteServerException {
        super("google." + email, password);
    }
}
