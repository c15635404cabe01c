package com.norlevik.pogojavaapi.pokegoapi.util;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Use {@link PokeDictionary}
 */
@Deprecated
public class PokeNames {

    /**
     * Every method here only forwards its arguments to PokeDictionary, so results and
     * MissingResourceException come from there.
     */
    @Deprecated
    public static String getDisplayName(int pokedex, Locale locale) throws MissingResourceException {
        return PokeDictionary.getDisplayName(pokedex, locale);
    }

    @Deprecated
    public static String translateName(String engName, Locale newLocale) throws MissingResourceException {
        return PokeDictionary.translateName(engName, newLocale);
    }

    @Deprecated
    public static int getPokedexFromName(String pokeName, Locale locale) throws MissingResourceException {
        return PokeDictionary.getPokedexFromName(pokeName, locale);
    }

    @Deprecated
    public static int getPokedexFromName(String pokeName) throws MissingResourceException {
        return PokeDictionary.getPokedexFromName(pokeName);
    }
}
