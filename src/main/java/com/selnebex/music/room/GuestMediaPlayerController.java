/*
 * Shows the room's current song to a guest without playback controls: the constructor hides and
 * unwires the play/pause and next buttons, and updateCurrentSong refreshes the text, vote count
 * and album art only when the song ID changes.
 */
package com.selnebex.music.room;

import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.selnebex.music.R;
import com.selnebex.music.Utility;
import com.selnebex.music.main.SpotifyService;
import com.selnebex.music.view.MediaPlayerView;

import java.util.List;
import java.util.Locale;

public class GuestMediaPlayerController implements RoomActivity.MediaPlayer {
    public static final String TAG = GuestMediaPlayerController.class.getSimpleName();
    private final MediaPlayerView mediaPlayerView;
    private final RoomActivity mRoomActivity;
    /**
     * ID of the song on screen; null marks the empty state, so the next non-null song always
     * counts as new.
     */
    private volatile String mCurrentSongID;

    public GuestMediaPlayerController(RoomActivity roomActivity, MediaPlayerView mediaPlayerView) {
        this.mRoomActivity = roomActivity;
        this.mediaPlayerView = mediaPlayerView;

        this.mediaPlayerView.playPause.setVisibility(View.GONE);
        this.mediaPlayerView.playPause.setOnClickListener(null);

        this.mediaPlayerView.playNext.setVisibility(View.GONE);
        this.mediaPlayerView.playNext.setOnClickListener(null);
    }

    /**
     * Nothing to release: this controller holds no player, handler or receiver.
     */
    public void onDestroy() {

    }

    public void updateCurrentSong(final SongInfo songInfo) {
        // No song: show the placeholder text, hide the vote count and clear the ID so a later song
        // is redrawn.
        if (songInfo == null) {
            mCurrentSongID = null;
            mediaPlayerView.songName.setText(R.string.no_songs_default);
            mediaPlayerView.artistName.setText(R.string.add_songs);
            mediaPlayerView.voteCount.setVisibility(View.GONE);
            return;
        }
        if (mCurrentSongID == null || !mCurrentSongID.equals(songInfo.songID)) {
            mCurrentSongID = songInfo.songID;

            // Album art arrives asynchronously; the first URL returned is downloaded into the
            // image view, an empty list leaves the old image, and an error is only reported.
            SpotifyService.GetAlbumArt(mRoomActivity, mCurrentSongID, new SpotifyService.Callback<String>() {
                @Override
                public void success(List<String> responses) {
                    if (responses.size() > 0) {
                        new Utility.DownloadImageTask(mediaPlayerView.ivAlbumArt).execute(responses.get(0));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Crashlytics.logException(error);
                    Log.e(TAG, "Unable to get album art from Spotify");
                }
            });

            // Zero votes hides the count; otherwise 1 gives "1 vote" and 3 gives "3 votes".
            if (songInfo.getVotes() == 0) {
                mediaPlayerView.voteCount.setVisibility(View.GONE);
            } else {
                String pluralisation = songInfo.getVotes() == 1 ? "" : "s";
                mediaPlayerView.voteCount.setVisibility(View.VISIBLE);
                mediaPlayerView.voteCount.setText(String.format(Locale.CANADA, "%d vote%s", songInfo.getVotes(), pluralisation));
            }
            mediaPlayerView.songName.setText(songInfo.song);
            mediaPlayerView.artistName.setText(songInfo.artist);
            mCurrentSongID = songInfo.songID;
        }
    }
}
