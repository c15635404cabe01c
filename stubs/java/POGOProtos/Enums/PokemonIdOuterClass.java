// Stand-in for the game's client library: a species, by its number (1-151).
package POGOProtos.Enums;

public final class PokemonIdOuterClass {
    public static final class PokemonId {
        private final int mNumber;

        public PokemonId(int number) {
            mNumber = number;
        }

        public int getNumber() {
            return mNumber;
        }
    }
}
