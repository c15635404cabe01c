package com.norlevik.pogojavaapi.pokegoapi.util;

/**
 * Interface Time.
 * Source of the current time in milliseconds.
 *
 */
public interface Time {

    /**
     * Returns milliseconds. Callers take the time from here instead of reading
     * System.currentTimeMillis() directly.
     */
    long currentTimeMillis();
}
