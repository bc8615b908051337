/*
 * Drives playback on the host's device through the Spotify Android SDK player and mirrors it in
 * the media player view. updateCurrentSong is the entry point: a new song ID updates the text and
 * art and calls tryPlaying, which refreshes an expired token, plays at once if the player is
 * ready, or creates it with init, after which onLoggedIn starts the song. A token refresh reaches
 * the player through activatePlayer and onLoggedOut, which log out and back in guided by the
 * loginAgain flag. When a track finishes, onPlaybackEvent asks the room activity for the next
 * song. A handler polls playback position for the progress bar and a broadcast receiver forwards
 * connectivity changes; onDestroy stops both and destroys the player.
 */
package com.selnebex.music.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Connectivity;
import com.spotify.sdk.android.player.PlaybackState;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerEvent;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;
import com.selnebex.music.Constants;
import com.selnebex.music.R;
import com.selnebex.music.Utility;
import com.selnebex.music.main.SpotifyService;
import com.selnebex.music.view.MediaPlayerView;

import java.util.List;
import java.util.Locale;

public class HostMediaPlayerController implements RoomActivity.MediaPlayer, ConnectionStateCallback, Player.NotificationCallback {
    public static final String TAG = HostMediaPlayerController.class.getSimpleName();
    private final MediaPlayerView mediaPlayerView;
    private final RoomActivity roomActivity;
    private SpotifyPlayer mPlayer;
    /**
     * Song being played; read by the progress runnable and player callbacks as well as set by
     * updateCurrentSong, hence volatile. Null means the room has no song.
     */
    private volatile SongInfo mCurrentSong;

    /**
     * Shared callback for connectivity updates; it only logs the outcome.
     */
    private final Player.OperationCallback mOperationCallback = new Player.OperationCallback() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "onSuccess: mOperationCallback ConnectivityStatus");
        }

        @Override
        public void onError(com.spotify.sdk.android.player.Error error) {
            Log.e(TAG, "Error: mOperationCallback ConnectivityStatus " + error);
        }
    };

    /**
     * Called after a successful token refresh so the player picks up the new token.
     */
    private void activatePlayer() {
        // If we don't have a player, create one and log into it.
        if (mPlayer == null) {
            this.init();
        }
        // Otherwise log out; onLoggedOut then logs in again with the refreshed token.
        else {
            Log.d(TAG, "Already have mPlayer");
            loginAgain = true;
            mPlayer.logout();
        }
    }

    /**
     * Per-operation callback whose label names the operation in each log line.
     */
    private class OperationCallback implements Player.OperationCallback {

        public final String type;

        private OperationCallback(String type) {
            this.type = type;
        }

        @Override
        public void onSuccess() {
            Log.d(TAG, "Success operationCallback: " + type);
        }

        @Override
        public void onError(com.spotify.sdk.android.player.Error error) {
            Log.e(TAG, "Failure operationCallback: " + type + " " + error.toString());
        }
    }

    private final int PROGRESS_UPDATE_DELAY = 100;
    private Handler handler = new Handler();
    /**
     * Reschedules itself whether or not it updated anything, so once started in onInitialized it
     * runs until onDestroy removes it. mCurrentSong is read once into a local so a concurrent
     * clear cannot null it mid-calculation. Example: position 30000 ms of a 120000 ms song gives
     * 25.0 percent.
     */
    private Runnable updateProgressBar = new Runnable() {
        @Override
        public void run() {
            SongInfo song = mCurrentSong;
            if (isPlayerActive() && song != null) {
                PlaybackState playerState = mPlayer.getPlaybackState();
                float progress = ((float) playerState.positionMs / (float) song.duration) * 100.0f;
                mediaPlayerView.updateProgress(progress);
            }
            handler.postDelayed(this, PROGRESS_UPDATE_DELAY);
        }
    };

    public HostMediaPlayerController(RoomActivity roomActivity, final MediaPlayerView mediaPlayerView) {
        this.mediaPlayerView = mediaPlayerView;
        this.roomActivity = roomActivity;

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.roomActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.audioManager = (AudioManager) this.roomActivity.getSystemService(Context.AUDIO_SERVICE);

        this.mediaPlayerView.playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's selected state means paused: clicking while paused calls
                // pause(false), which resumes, and clicking while playing calls pause(true).
                boolean isPaused = mediaPlayerView.playPause.isSelected();
                pause(!isPaused);
            }
        });
        // Forwards each network change to the player; changes before a player exists are dropped.
        // Registered here, so onDestroy must unregister it.
        mNetworkStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (mPlayer != null) {
                    Connectivity connectivity = Utility.getNetworkConnectivity(context);
                    mPlayer.setConnectivityStatus(mOperationCallback, connectivity);
                }
            }
        };

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        roomActivity.registerReceiver(mNetworkStateReceiver, filter);
    }

    /**
     * With an empty token nothing happens. Otherwise mPlayer is assigned at once, while the
     * connection and notification callbacks and the progress polling are attached only when the
     * player reports it is initialized; onLoggedIn, reached through that connection callback,
     * starts the current song.
     */
    public void init() {
        final String spotifyToken = SpotifyService.GetSpotifyToken(roomActivity);
        if (!spotifyToken.isEmpty()) {
            Config playerConfig = new Config(roomActivity, spotifyToken, SpotifyService.CLIENT_ID);
            mPlayer = Spotify.getPlayer(playerConfig, this, new SpotifyPlayer.InitializationObserver() {
                @Override
                public void onInitialized(SpotifyPlayer spotifyPlayer) {
                    spotifyPlayer.addConnectionStateCallback(HostMediaPlayerController.this);
                    spotifyPlayer.addNotificationCallback(HostMediaPlayerController.this);
                    handler.postDelayed(updateProgressBar, PROGRESS_UPDATE_DELAY);
                }

                @Override
                public void onError(Throwable throwable) {
                    Crashlytics.logException(throwable);
                    Log.e(TAG, "Could not initialize player: " + throwable.getMessage());
                }
            });
        }
    }

    private BroadcastReceiver mNetworkStateReceiver;
    private AudioManager audioManager;

    /**
     * Stops polling before destroying the player so the runnable no longer reads it, then
     * unregisters the receiver added in the constructor.
     */
    public void onDestroy() {
        Crashlytics.log(Constants.Priority.WARN, TAG + "_onDestroy", "Destroying Spotify Player");
        handler.removeCallbacks(updateProgressBar);
        Spotify.destroyPlayer(this);
        roomActivity.unregisterReceiver(mNetworkStateReceiver);
    }

    /**
     * true pauses; false resumes from the paused position rather than restarting the track.
     */
    public void pause(boolean isPaused) {
        if (isPaused) _pause();
        else _play(true);
    }

    /*****
     * Spotify Player callbacks
     *****/
    @Override
    public void onLoggedIn() {
        Log.d(TAG, "onLoggedIn");
        if (mCurrentSong != null)
            _play(false);
    }

    /**
     * Set only by activatePlayer and cleared by the logout it asked for. onLoggedOut uses it to
     * tell a token-refresh logout from the end of a session.
     */
    private boolean loginAgain = false;

    @Override
    public void onLoggedOut() {
        Log.d(TAG, "onLoggedOut");
        // A refresh-driven logout: the flag is cleared first so the next logout ends the session,
        // then login uses the token just refreshed.
        if (this.loginAgain) {
            Log.d(TAG, "onLoggedOut - need to log in again");
            this.loginAgain = false;
            String token = SpotifyService.GetSpotifyToken(roomActivity);
            // A false result is only logged; no retry follows.
            if (mPlayer.login(token)) {
                Log.d(TAG, "Successfully logging in again to update key");
            } else {
                Crashlytics.log(Constants.Priority.SEV_1, TAG, "Failed to log out to update key");
                Log.e(TAG, "Failed to log out to update key");
            }
        } else {
            Log.d(TAG, "onLoggedOut - done session");
        }
    }

    @Override
    public void onLoginFailed(com.spotify.sdk.android.player.Error error) {
        Log.e(TAG, "Spotify onLoginFailed " + error.toString());
        Crashlytics.log(Constants.Priority.SEV_2, TAG, error.toString());
    }

    @Override
    public void onTemporaryError() {
        Log.e(TAG, "onTemporaryError");
        Crashlytics.log(Constants.Priority.SEV_2, TAG, "onTemoraryError");
    }

    @Override
    public void onConnectionMessage(String s) {
        Log.d(TAG, "onConnectionMessage");
        Crashlytics.log(s);
    }

    @Override
    public void onPlaybackEvent(PlayerEvent playerEvent) {
        // Only the end of audio delivery for a track is acted on, by asking the room activity to
        // move on to the next song; every other event is ignored.
        switch (playerEvent) {
            case kSpPlaybackNotifyAudioDeliveryDone:
                Log.d(TAG, String.format(Locale.US, "%s: %s: -> Calling to change to next song", "onPlaybackEvent", playerEvent.toString()));
                roomActivity.nextSong();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlaybackError(com.spotify.sdk.android.player.Error error) {
        String error_msg = "onPlaybackError " + error.toString();
        Log.e(TAG, error_msg);
        Crashlytics.log(Constants.Priority.SEV_3, TAG, error_msg);
    }

    public void updateCurrentSong(SongInfo songInfo) {
        // No song: show the placeholder text, hide the play, next and vote views, and pause a
        // player if one exists; the null song also makes the next song count as new.
        if (songInfo == null) {
            mCurrentSong = null;
            mediaPlayerView.songName.setText(R.string.no_songs_default);
            mediaPlayerView.artistName.setText(R.string.add_songs);
            mediaPlayerView.playPause.setVisibility(View.GONE);
            mediaPlayerView.playNext.setVisibility(View.GONE);
            mediaPlayerView.voteCount.setVisibility(View.GONE);
            if (mPlayer != null) _pause();
            return;
        }

        // Only a different song ID does work; the same ID again leaves the view and playback
        // untouched.
        if (mCurrentSong == null || !mCurrentSong.songID.equals(songInfo.songID)) {
            // Controls are revealed only when leaving the empty state, since only the null branch
            // hides them.
            if (mCurrentSong == null) {
                mediaPlayerView.playPause.setVisibility(View.VISIBLE);
                mediaPlayerView.playNext.setVisibility(View.VISIBLE);
                mediaPlayerView.voteCount.setVisibility(View.VISIBLE);
            }
            mCurrentSong = songInfo;
            // The first URL returned is downloaded into the image view; an error is only logged.
            SpotifyService.GetAlbumArt(roomActivity, mCurrentSong.songID, new SpotifyService.Callback<String>() {
                @Override
                public void success(List<String> responses) {
                    if (responses.size() > 0) {
                        new Utility.DownloadImageTask(mediaPlayerView.ivAlbumArt).execute(responses.get(0));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Crashlytics.log(Log.WARN, TAG + "_AlbumArt", error.toString());
                    Log.e(TAG, "Unable to get album art from Spotify");
                }
            });

            // The plural form is chosen from the vote count, which is also the format argument, so
            // 1 and 5 can pick different wordings from the same resource.
            String voteText = this.roomActivity.getResources().getQuantityString(R.plurals.votes_text, songInfo.getVotes(), songInfo.getVotes());
            mediaPlayerView.voteCount.setText(voteText);
            mediaPlayerView.songName.setText(songInfo.song);
            mediaPlayerView.artistName.setText(songInfo.artist);
            // Resets the art background to the launcher icon for the new song.
            mediaPlayerView.ivAlbumArt.setBackgroundResource(R.drawable.ic_launcher);
            mCurrentSong = songInfo;
            // Starts the new song through the player, refreshing or creating it as needed.
            tryPlaying();
        }
    }

    /**
     * Three cases: an expired token is refreshed and, on success, activatePlayer logs out and back
     * in so onLoggedIn plays the song; a live player plays the song now; otherwise init creates
     * the player. A failed refresh is only logged and nothing plays.
     */
    public void tryPlaying() {
        if (SpotifyService.IsSpotifyLoggedIn(roomActivity) == SpotifyService.LOGIN_STATUS.EXPIRED) {
            SpotifyService.Refresh(this.roomActivity, new SpotifyService.SpotifyServiceCallback() {
                @Override
                public void success() {
                    Log.d(TAG, "Successfully refreshed Spotify token!");
                    Crashlytics.log(Constants.Priority.INFO, TAG + "refreshSuccess", "Refreshing Spotify Player Successful");
                    activatePlayer();
                }

                @Override
                public void failure() {
                    Log.e(TAG, "Failed to refresh Spotify token!");
                    Crashlytics.log(Constants.Priority.SEV_1, TAG + "refreshFailure", "Refreshing Spotify Player Failure");
                }
            });
        } else if (isPlayerActive()) {
                _play(false);
        } else {
            this.init();
        }
    }

    private boolean isPlayerActive() {
        // Ready only if the player exists, has finished initializing, is logged in and is neither
        // shut down nor terminated; any gap makes _play do nothing.
        return mPlayer != null && mPlayer.isInitialized() && mPlayer.isLoggedIn() && !mPlayer.isShutdown() && !mPlayer.isTerminated();
    }

    /**
     * setResume false with a song plays its track URI from the start (index 0, position 0);
     * setResume true, or no song, resumes the paused track. The button is marked as playing only
     * when the player is active.
     */
    private void _play(boolean setResume) {
        if (this.isPlayerActive()) {
            if (mCurrentSong != null && !setResume)
                this.mPlayer.playUri(new OperationCallback("_play: playUri " + "spotify:track:" + mCurrentSong.songID), "spotify:track:" + mCurrentSong.songID, 0, 0);
            else
                this.mPlayer.resume(new OperationCallback("_play: resume"));
            mediaPlayerView.playPause.setSelected(false);
        }
    }

    /**
     * Marks the button as paused even when the player is shut down or terminated, and sends pause
     * only when it is neither; without a player nothing changes.
     */
    public void _pause() {
        if (mPlayer != null) {
            mediaPlayerView.playPause.setSelected(true);
            if (!mPlayer.isShutdown() && !mPlayer.isTerminated())
                mPlayer.pause(new OperationCallback("_pause: pause"));
        }
    }
}
