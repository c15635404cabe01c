// Stand-in for the game's client library: checks an account against /game-accounts.properties.
package com.norlevik.pogojavaapi.pokegoapi.auth;

import com.norlevik.pogojavaapi.pokegoapi.exceptions.LoginFailedException;
import com.norlevik.pogojavaapi.pokegoapi.exceptions.RemoteServerException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public abstract class CredentialProvider {
    private final boolean mChallenge;

    /**
     * Checks the password against a bundled properties resource instead of any sign-in service;
     * keys ending .banned and .challenge set the other outcomes.
     */
    protected CredentialProvider(String key, String password) throws LoginFailedException, RemoteServerException {
        Properties accounts = new Properties();
        try {
            InputStream in = CredentialProvider.class.getResourceAsStream("/game-accounts.properties");
            accounts.load(in);
            in.close();
        } catch (IOException e) {
            throw new RemoteServerException(e);
        }
        if (!password.equals(accounts.getProperty(key))) {
            throw new LoginFailedException("bad credentials");
        }
        if (Boolean.parseBoolean(accounts.getProperty(key + ".banned"))) {
            throw new LoginFailedException("account banned");
        }
        mChallenge = Boolean.parseBoolean(accounts.getProperty(key + ".challenge"));
    }

    public boolean needsChallenge() {
        return mChallenge;
    }
}
