package com.norlevik.pogojavaapi.pokegoapi.util;

/**
 * APP_VERSION is the numeric form of APP_VERSION_STRING, so "0.45.0" becomes 4500.
 */
public class Constant {
    public static final String APP_VERSION_STRING = "0.45.0";
    public static final int APP_VERSION = 4500;
}
