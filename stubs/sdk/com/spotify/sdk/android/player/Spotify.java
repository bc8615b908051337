/*
 * Stand-in for Spotify's player SDK (a playback device that is not rebuilt here): see SpotifyPlayer.
 */
package com.spotify.sdk.android.player;

import java.util.HashMap;
import java.util.Map;

public class Spotify {
    private static final Map<Object, SpotifyPlayer> PLAYERS = new HashMap<>();
    private static SpotifyPlayer lastPlayer;

    /**
     * Returns the owner's player at once; initialization, then the login with the Config's token,
     * are reported afterwards on the main looper.
     */
    public static synchronized SpotifyPlayer getPlayer(Config config, Object owner,
                                                       final SpotifyPlayer.InitializationObserver observer) {
        final SpotifyPlayer player = new SpotifyPlayer(config);
        PLAYERS.put(owner, player);
        lastPlayer = player;
        player.initialize(observer);
        return player;
    }

    public static synchronized void destroyPlayer(Object owner) {
        SpotifyPlayer player = PLAYERS.remove(owner);
        if (player != null) {
            player.shutdown();
        }
    }

    /** The device's side: the player created last, as a person would find it on the phone. */
    public static synchronized SpotifyPlayer lastPlayer() {
        return lastPlayer;
    }
}
