/*
 * Stand-in for Spotify's player SDK (a playback device that is not rebuilt here). It keeps the
 * player's state: initialized, logged in with a token, the track URI, playing or paused, and a
 * position that grows with SystemClock while playing. Callbacks come on the main looper. No audio
 * is played; the device's end of a track is endOfTrack().
 */
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class SpotifyPlayer implements Player {
    public interface InitializationObserver {
        void onInitialized(SpotifyPlayer player);

        void onError(Throwable error);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<ConnectionStateCallback> connectionCallbacks = new ArrayList<>();
    private final List<NotificationCallback> notificationCallbacks = new ArrayList<>();
    private final Config config;
    private boolean initialized, loggedIn, shutdown, playing;
    private String token, uri;
    private long positionAtStart, startedAt;
    private Connectivity connectivity = Connectivity.WIRELESS;

    SpotifyPlayer(Config config) {
        this.config = config;
    }

    void initialize(final InitializationObserver observer) {
        main.post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                observer.onInitialized(SpotifyPlayer.this);
                login(config.oauthToken);
            }
        });
    }

    void shutdown() {
        pause(null);
        shutdown = true;
        loggedIn = false;
    }

    public void addConnectionStateCallback(ConnectionStateCallback callback) {
        connectionCallbacks.add(callback);
    }

    public void addNotificationCallback(NotificationCallback callback) {
        notificationCallbacks.add(callback);
    }

    public boolean login(final String oauthToken) {
        if (shutdown || oauthToken == null || oauthToken.isEmpty()) {
            return false;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                token = oauthToken;
                loggedIn = true;
                for (ConnectionStateCallback callback : new ArrayList<>(connectionCallbacks)) {
                    callback.onLoggedIn();
                }
            }
        });
        return true;
    }

    public void logout() {
        main.post(new Runnable() {
            @Override
            public void run() {
                pause(null);
                loggedIn = false;
                for (ConnectionStateCallback callback : new ArrayList<>(connectionCallbacks)) {
                    callback.onLoggedOut();
                }
            }
        });
    }

    /**
     * The index argument is ignored. The Spotify SDK uses it to pick the track within a context
     * URI such as an album or playlist, while this stub keeps the URI itself as the track and
     * starts it at positionMs.
     */
    public void playUri(OperationCallback callback, String uri, int index, int positionMs) {
        if (!ready(callback)) return;
        this.uri = uri;
        positionAtStart = positionMs;
        startedAt = SystemClock.uptimeMillis();
        playing = true;
        callback.onSuccess();
    }

    public void resume(OperationCallback callback) {
        if (!ready(callback)) return;
        if (!playing && uri != null) {
            startedAt = SystemClock.uptimeMillis();
            playing = true;
        }
        callback.onSuccess();
    }

    public void pause(OperationCallback callback) {
        if (playing) {
            positionAtStart = position();
            playing = false;
        }
        if (callback != null) callback.onSuccess();
    }

    public void setConnectivityStatus(OperationCallback callback, Connectivity connectivity) {
        this.connectivity = connectivity;
        callback.onSuccess();
    }

    public PlaybackState getPlaybackState() {
        return new PlaybackState(playing, position());
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public boolean isTerminated() {
        return shutdown;
    }

    /** The device's side: the track has been delivered to its end. */
    public void endOfTrack() {
        pause(null);
        for (NotificationCallback callback : new ArrayList<>(notificationCallbacks)) {
            callback.onPlaybackEvent(PlayerEvent.kSpPlaybackNotifyAudioDeliveryDone);
        }
    }

    public String getToken() {
        return token;
    }

    public String getUri() {
        return uri;
    }

    public Connectivity getConnectivity() {
        return connectivity;
    }

    private boolean ready(OperationCallback callback) {
        if (!loggedIn || shutdown || connectivity == Connectivity.OFFLINE) {
            callback.onError(Error.kSpErrorFailed);
            return false;
        }
        return true;
    }

    private long position() {
        return playing ? positionAtStart + SystemClock.uptimeMillis() - startedAt : positionAtStart;
    }
}
