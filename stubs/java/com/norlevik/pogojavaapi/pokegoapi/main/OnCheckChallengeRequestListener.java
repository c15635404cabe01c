// Stand-in for the game's client library: told when the server wants a captcha solved.
package com.norlevik.pogojavaapi.pokegoapi.main;

public interface OnCheckChallengeRequestListener {
    void onCheckChallenge(String url);
}
