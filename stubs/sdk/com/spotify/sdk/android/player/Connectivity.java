/*
 * Stand-in for Spotify's player SDK (a playback device that is not rebuilt here): see SpotifyPlayer.
 */
package com.spotify.sdk.android.player;

import android.net.ConnectivityManager;

public enum Connectivity {
    OFFLINE, MOBILE, WIRELESS, WIRED;

    public static Connectivity fromNetworkType(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
                return WIRELESS;
            case ConnectivityManager.TYPE_ETHERNET:
                return WIRED;
            default:
                return MOBILE;
        }
    }
}
