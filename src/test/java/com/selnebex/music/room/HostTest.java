/*
 * Drives the host's RoomActivity against the test server and the stubbed Spotify player: playback
 * controls and queue movement, token refresh, the settings dialog, the guest's missing menu, and a
 * retried next-song call once the phone is online again. Helpers create a room with a fresh phone
 * token, queue tracks by voting as the host, sign in through the swap endpoint and open the room,
 * keeping host, room and tokens in fields that later assertions read. Tests idle the main looper
 * and poll with waitFor because server replies and player events arrive asynchronously.
 */
package com.selnebex.music.room;

import static com.selnebex.music.TestSupport.api;
import static com.selnebex.music.TestSupport.app;
import static com.selnebex.music.TestSupport.dialog;
import static com.selnebex.music.TestSupport.join;
import static com.selnebex.music.TestSupport.openRoom;
import static com.selnebex.music.TestSupport.otherPhone;
import static com.selnebex.music.TestSupport.prefs;
import static com.selnebex.music.TestSupport.room;
import static com.selnebex.music.TestSupport.spotifyToken;
import static com.selnebex.music.TestSupport.unique;
import static com.selnebex.music.TestSupport.vote;
import static com.selnebex.music.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selnebex.music.R;
import com.selnebex.music.main.SpotifyService;
import com.selnebex.music.view.MediaPlayerView;
import com.spotify.sdk.android.player.Connectivity;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HostTest {

    /**
     * Filled by hostRoom and openSignedIn; currentIs and the assertions read them.
     */
    private String host, uuid, passphrase, spotifyAccess, spotifyRefresh;
    /**
     * Kept so a test can pause, stop and destroy the activity it opened.
     */
    private ActivityController<RoomActivity> room;

    /** The host's phone, signed in to Spotify, in its room whose queue holds these tracks. */
    private RoomActivity hostRoom(String... tracks) throws Exception {
        host = otherPhone();
        passphrase = unique("host");
        uuid = room(host, passphrase).getString("uuid");
        for (String track : tracks) vote(host, uuid, track, true);
        // Captured before the room opens so the wait below only ends on a player this room
        // created, not one left from an earlier test.
        SpotifyPlayer before = Spotify.lastPlayer();
        RoomActivity activity = openSignedIn();
        waitFor("this room's player", () -> Spotify.lastPlayer() != before);
        return activity;
    }

    /** The host signs in to Spotify and opens its room. */
    private RoomActivity openSignedIn() throws Exception {
        // Swaps a unique code for an access and refresh token, which the assertions later compare
        // with the player's token.
        JSONObject tokens = api("POST", "/android_swap/swap", null, "code=" + unique("code"));
        spotifyAccess = tokens.getString("access_token");
        spotifyRefresh = tokens.getString("refresh_token");
        spotifyToken(spotifyAccess, spotifyRefresh, 1);
        // Joins with the host's token and opens the room with the joined room JSON.
        room = openRoom(host, join(host, passphrase));
        return room.get();
    }

    private static SpotifyPlayer playing(String track) {
        // Passes only once the latest player is on spotify:track:<id> and actually playing, so a
        // paused or earlier track keeps it waiting.
        waitFor("the player on " + track, () -> Spotify.lastPlayer() != null
                && ("spotify:track:" + track).equals(Spotify.lastPlayer().getUri())
                && Spotify.lastPlayer().getPlaybackState().isPlaying);
        return Spotify.lastPlayer();
    }

    @Test
    public void hostPlaysPausesAndMovesThroughTheQueue() throws Exception {
        RoomActivity activity = hostRoom("trk0071", "trk0072", "trk0073");
        MediaPlayerView view = activity.findViewById(R.id.mpvPlayer);
        SpotifyPlayer player = playing("trk0071");
        assertEquals(spotifyAccess, player.getToken());

        // A selected play/pause button marks a paused player; the second click resumes.
        view.playPause.performClick();
        assertTrue(view.playPause.isSelected());
        assertFalse(player.getPlaybackState().isPlaying);
        view.playPause.performClick();
        assertFalse(view.playPause.isSelected());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        float weight = ((LinearLayout.LayoutParams) view.progressBar.getLayoutParams()).weight;
        // After 30 s of looper time the progress bar's weight is the elapsed share in percent:
        // 30000 / 250787 * 100 ≈ 11.96, allowed to be off by 0.2.
        assertEquals(30000f / 250787f * 100f, weight, 0.2f);

        view.playNext.performClick();
        // Next is disabled right after a click and enabled again once 1.1 s of main-looper time
        // has passed.
        assertFalse(view.playNext.isEnabled());
        playing("trk0072");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(view.playNext.isEnabled());

        player.endOfTrack();
        playing("trk0073");
        player.endOfTrack();
        // After the last track ends the queue is empty, so both controls are hidden and the player
        // stops.
        waitFor("the empty queue", () -> view.playPause.getVisibility() == View.GONE);
        assertEquals(View.GONE, view.playNext.getVisibility());
        assertFalse(player.getPlaybackState().isPlaying);

        // Leaving the room ends the progress updates.
        room.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A zero next-task time means nothing is left scheduled on the main looper, so the
        // progress updates stopped with the activity.
        waitFor("no more updates", () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    @Test
    public void expiredSpotifyTokenIsRefreshedAndThePlayerLogsInAgain() throws Exception {
        RoomActivity activity = hostRoom("trk0071", "trk0072");
        SpotifyPlayer player = playing("trk0071");
        // Stores the same tokens with a different last argument, after which the skip below leaves
        // the player with a new token.
        spotifyToken(spotifyAccess, spotifyRefresh, 46);

        activity.findViewById(R.id.ivNext).performClick();
        // The same player object carries on, now logged in with the token the app stored.
        assertEquals(player, playing("trk0072"));
        assertNotEquals(spotifyAccess, player.getToken());
        assertEquals(SpotifyService.GetSpotifyToken(activity), player.getToken());
    }

    @Test
    public void hostChangesRoomSettings() throws Exception {
        host = otherPhone();
        passphrase = unique("settings");
        JSONObject room = room(host, passphrase);
        // Sets the room's playlist to Focus through the API before the host opens the room, so the
        // dialog must preselect it.
        api("POST", "/update-config/", host, new JSONObject().put("room", room.getString("uuid")).put("token", "")
                .put("config", room.getJSONObject("config").put("playlist_name", "Focus")
                        .put("playlist_vendor_str", "pl002").put("playlist_user_id", "me")));
        RoomActivity activity = openSignedIn();

        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.menu_settings));
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        AlertDialog settings = dialog("room " + passphrase + " Settings");
        Spinner playlists = settings.findViewById(R.id.sPlaylists);
        // The playlists load asynchronously; four entries with Default first.
        waitFor("the playlists", () -> playlists.getAdapter().getCount() == 4);
        assertEquals("Default", playlists.getAdapter().getItem(0).toString());
        assertEquals("Focus", playlists.getSelectedItem().toString());
        assertEquals(passphrase, ((TextView) settings.findViewById(R.id.etPassphrase)).getText().toString());
        assertFalse(((ToggleButton) settings.findViewById(R.id.tbExplicit)).isChecked());

        ((ToggleButton) settings.findViewById(R.id.tbExplicit)).setChecked(true);
        // Turning explicit on and choosing the entry at index 3 must reach the server, read back
        // by a new phone joining the room.
        playlists.setSelection(3);
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the saved settings", () -> !settings.isShowing());
        JSONObject config = join(otherPhone(), passphrase).getJSONObject("config");
        assertTrue(config.getBoolean("allow_explicit"));
        assertEquals("pl003", config.getString("playlist_vendor_str"));

        // A save the server refuses keeps the dialog open.
        prefs("XYLO_PREFERENCES").edit().putString("XP_TOKEN", otherPhone()).commit();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        AlertDialog again = dialog("room " + passphrase + " Settings");
        waitFor("the playlists", () -> ((Spinner) again.findViewById(R.id.sPlaylists)).getAdapter().getCount() == 4);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog("Failed to Save");
        assertTrue(again.isShowing());
    }

    @Test
    public void guestsGetNoSettingsMenu() throws Exception {
        host = otherPhone();
        passphrase = unique("guestmenu");
        room(host, passphrase);
        String guest = otherPhone();
        RoomActivity activity = openRoom(guest, join(guest, passphrase)).get();
        RoboMenu menu = new RoboMenu(activity);
        // A guest gets no settings item and no other entry either.
        activity.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
    }

    @Test
    public void failedNextSongIsRetriedWhenThePhoneIsOnlineAgain() throws Exception {
        RoomActivity activity = hostRoom("trk0071", "trk0072");
        SpotifyPlayer player = playing("trk0071");
        // A bad stored token makes the next-song request fail, which RoomActivity logs as a
        // VolleyError.
        prefs("XYLO_PREFERENCES").edit().putString("XP_TOKEN", "lost").commit();
        activity.nextSong();
        waitFor("the failed request", () -> ShadowLog.getLogsForTag("RoomActivity").stream()
                .anyMatch(log -> log.msg.startsWith("VolleyError when calling next song")));
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The host token is restored before going offline, so only connectivity holds the retry
        // back.
        prefs("XYLO_PREFERENCES").edit().putString("XP_TOKEN", host).commit();

        // A null active network plus the broadcast puts the player offline; 2 s later the server
        // still plays the first track.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Connectivity.OFFLINE, player.getConnectivity());
        assertTrue("no retry while offline", currentIs("trk0071"));

        // Coming back on Wi-Fi sends the failed next-song call again and the player reports a
        // wireless connection.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        playing("trk0072");
        assertEquals(Connectivity.WIRELESS, player.getConnectivity());
    }

    private boolean currentIs(String track) throws Exception {
        // Reads the server's current track id with the host's token.
        return api("GET", "/getsongs/" + uuid, host, null).getJSONObject("currentSong").getString("vendor_str").equals(track);
    }
}
