/*
 * Stand-in for Spotify's player SDK (a playback device that is not rebuilt here): see SpotifyPlayer.
 */
package com.spotify.sdk.android.player;

public interface Player {
    interface OperationCallback {
        void onSuccess();

        void onError(Error error);
    }

    interface NotificationCallback {
        void onPlaybackEvent(PlayerEvent event);

        void onPlaybackError(Error error);
    }
}
