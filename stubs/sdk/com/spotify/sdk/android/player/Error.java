/*
 * Stand-in for Spotify's player SDK (a playback device that is not rebuilt here): see SpotifyPlayer.
 */
package com.spotify.sdk.android.player;

public enum Error {
    kSpErrorFailed
}
