// Stand-in for the game's client library: the teams a gym can belong to.
package POGOProtos.Enums;

public final class TeamColorOuterClass {
    public enum TeamColor {
        NEUTRAL,
        BLUE,
        RED,
        YELLOW
    }
}
