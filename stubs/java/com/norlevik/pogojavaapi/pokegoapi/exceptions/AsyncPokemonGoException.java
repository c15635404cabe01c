// Stand-in for the game's client library: an error from a background request.
package com.norlevik.pogojavaapi.pokegoapi.exceptions;

public class AsyncPokemonGoException extends RuntimeException {
}
