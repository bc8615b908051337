/*
 * Stand-in for Spotify's player SDK (a playback device that is not rebuilt here): see SpotifyPlayer.
 */
package com.spotify.sdk.android.player;

import android.content.Context;

public class Config {
    final Context context;
    final String oauthToken;
    final String clientId;

    public Config(Context context, String oauthToken, String clientId) {
        this.context = context;
        this.oauthToken = oauthToken;
        this.clientId = clientId;
    }
}
