/*
 * Stand-in for Spotify's player SDK (a playback device that is not rebuilt here): see SpotifyPlayer.
 */
package com.spotify.sdk.android.player;

public interface ConnectionStateCallback {
    void onLoggedIn();

    void onLoggedOut();

    void onLoginFailed(Error error);

    void onTemporaryError();

    void onConnectionMessage(String message);
}
