// Stand-in for the game's client library: the game's server could not answer.
package com.norlevik.pogojavaapi.pokegoapi.exceptions;

public class RemoteServerException extends Exception {
    public RemoteServerException(Throwable cause) {
        super(cause);
    }
}
