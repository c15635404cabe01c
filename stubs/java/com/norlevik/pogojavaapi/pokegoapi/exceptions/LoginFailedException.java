// Stand-in for the game's client library: sign-in refused.
package com.norlevik.pogojavaapi.pokegoapi.exceptions;

public class LoginFailedException extends Exception {
    public LoginFailedException(String message) {
        super(message);
    }
}
