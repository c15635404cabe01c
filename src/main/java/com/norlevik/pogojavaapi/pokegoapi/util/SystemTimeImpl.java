package com.norlevik.pogojavaapi.pokegoapi.util;

/**
 * Wall-clock Time source, so values jump if the device clock is changed.
 */
public class SystemTimeImpl implements Time {
    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
