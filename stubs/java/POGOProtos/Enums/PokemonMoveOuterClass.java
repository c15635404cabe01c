// Stand-in for the game's client library: the moves; 1-8 are quick moves, 9-16 charged ones.
package POGOProtos.Enums;

public final class PokemonMoveOuterClass {
    public enum PokemonMove {
        MOVE_UNSET,
        THUNDER_SHOCK,
        QUICK_ATTACK,
        TACKLE,
        EMBER,
        WATER_GUN,
        VINE_WHIP,
        BUBBLE,
        SCRATCH,
        THUNDERBOLT,
        BODY_SLAM,
        FLAMETHROWER,
        HYDRO_PUMP,
        SOLAR_BEAM,
        PSYCHIC,
        DIG,
        HYPER_BEAM
    }
}
