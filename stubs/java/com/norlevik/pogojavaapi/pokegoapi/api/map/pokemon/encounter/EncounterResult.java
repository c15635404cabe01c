// Stand-in for the game's client library: an encounter, computed from the encounter id.
package com.norlevik.pogojavaapi.pokegoapi.api.map.pokemon.encounter;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import POGOProtos.Enums.PokemonMoveOuterClass.PokemonMove;

/**
 * Moves, individual values, size and capture chances come from a generator seeded with the
 * encounter id, so one id always yields the same encounter; the game's client library gets them
 * from the server instead.
 */
public class EncounterResult {
    private final PokemonData mPokemonData;
    private final List<Float> mCaptureProbability;

    public EncounterResult(long encounterId) {
        Random r = new Random(encounterId);
        mPokemonData = new PokemonData(r);
        float p = 0.1f + 0.5f * r.nextFloat();
        // Chance with each kind of ball
        mCaptureProbability = Arrays.asList(p, Math.min(1f, p * 1.5f), Math.min(1f, p * 2f));
    }

    public PokemonData getPokemonData() {
        return mPokemonData;
    }

    public List<Float> getCaptureProbability() {
        return mCaptureProbability;
    }

    public static class PokemonData {
        private final PokemonMove mMove1;
        private final PokemonMove mMove2;
        private final int mIndividualAttack;
        private final int mIndividualDefense;
        private final int mIndividualStamina;
        private final float mHeightM;
        private final float mWeightKg;

        PokemonData(Random r) {
            mMove1 = PokemonMove.values()[1 + r.nextInt(8)];
            mMove2 = PokemonMove.values()[9 + r.nextInt(8)];
            mIndividualAttack = r.nextInt(16);
            mIndividualDefense = r.nextInt(16);
            mIndividualStamina = r.nextInt(16);
            mHeightM = 0.3f + 1.7f * r.nextFloat();
            mWeightKg = 1f + 99f * r.nextFloat();
        }

        public PokemonMove getMove1() {
            return mMove1;
        }

        public PokemonMove getMove2() {
            return mMove2;
        }

        public int getIndividualAttack() {
            return mIndividualAttack;
        }

        public int getIndividualDefense() {
            return mIndividualDefense;
        }

        public int getIndividualStamina() {
            return mIndividualStamina;
        }

        public float getHeightM() {
            return mHeightM;
        }

        public float getWeightKg() {
            return mWeightKg;
        }
    }
}
