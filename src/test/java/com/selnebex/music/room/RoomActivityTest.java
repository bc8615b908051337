/*
 * Exercises the room screen from a guest's and a host's phone against the test server: the live
 * queue, voting, Spotify search merged with room songs, guest search limits, the player view,
 * deleting songs and leaving. partyRoom makes a room where the host's first voted track plays and
 * the second waits in the queue, and openAsGuest joins with a fresh phone whose token stays in
 * guest for later server checks. Helpers read the ListView adapter as a semicolon-joined name list
 * and lay the list out so row views exist to click.
 */
package com.selnebex.music.room;

import static com.selnebex.music.TestSupport.api;
import static com.selnebex.music.TestSupport.dialog;
import static com.selnebex.music.TestSupport.join;
import static com.selnebex.music.TestSupport.openRoom;
import static com.selnebex.music.TestSupport.otherPhone;
import static com.selnebex.music.TestSupport.room;
import static com.selnebex.music.TestSupport.unique;
import static com.selnebex.music.TestSupport.vote;
import static com.selnebex.music.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.selnebex.music.R;
import com.selnebex.music.view.MediaPlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoomActivityTest {

    private String host, uuid, passphrase, guest;

    /** A room whose host added Sunrise Drive (now playing) and Paper Boats. */
    private JSONObject partyRoom() throws Exception {
        host = otherPhone();
        passphrase = unique("room");
        uuid = room(host, passphrase).getString("uuid");
        vote(host, uuid, "trk0071", true);
        vote(host, uuid, "trk0072", true);
        // Returns the room JSON as a join sees it, including the config that searchRules edits.
        return join(host, passphrase);
    }

    /** A new phone joins the room and opens it. */
    private ActivityController<RoomActivity> openAsGuest() throws Exception {
        guest = otherPhone();
        return openRoom(guest, join(guest, passphrase));
    }

    private static List<SongInfo> items(RoomActivity activity) {
        ListView list = activity.findViewById(R.id.lvSongs);
        List<SongInfo> items = new ArrayList<>();
        // Reads the adapter, not the visible rows, so off-screen songs count too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add((SongInfo) list.getAdapter().getItem(i));
        return items;
    }

    private static String songs(RoomActivity activity) {
        StringBuilder names = new StringBuilder();
        // Each name is followed by ';', so one song reads as "Paper Boats;" and an empty list as
        // an empty string.
        for (SongInfo song : items(activity)) names.append(song.song).append(';');
        return names.toString();
    }

    private static SongInfo song(RoomActivity activity, String name) {
        for (SongInfo song : items(activity)) {
            if (song.song.equals(name)) return song;
        }
        // Null when no row has that name.
        return null;
    }

    private static View row(RoomActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lvSongs);
        // Measuring and laying out at 480 x 2000 px makes the ListView create its child views;
        // without it getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Children are indexed from the first visible row, so the adapter position is shifted by
        // it.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static MediaPlayerView player(RoomActivity activity) {
        return activity.findViewById(R.id.mpvPlayer);
    }

    private static void search(RoomActivity activity, String query) {
        TextView search = activity.findViewById(R.id.etSearch);
        search.setText(query);
        // Calls the editor callback directly with the search action and no key event, as the
        // keyboard's search key would.
        activity.onEditorAction(search, EditorInfo.IME_ACTION_SEARCH, null);
    }

    @Test
    public void showsTheQueueAndFollowsOtherMembersLive() throws Exception {
        partyRoom();
        RoomActivity activity = openAsGuest().get();
        // The playing song shows in the player view and not in the list, which holds only the
        // waiting song.
        waitFor("the queue", () -> songs(activity).equals("Paper Boats;"));
        assertEquals("Sunrise Drive", player(activity).songName.getText().toString());

        vote(host, uuid, "trk0077", true);
        // A vote from the host's phone reaches this guest's list without any action on the guest's
        // screen.
        waitFor("the song another member added", () -> songs(activity).equals("Paper Boats;Glass Garden;"));
    }

    @Test
    public void votesChangeTheRowAtOnceAndOnTheServer() throws Exception {
        partyRoom();
        RoomActivity activity = openAsGuest().get();
        waitFor("the queue", () -> songs(activity).equals("Paper Boats;"));

        row(activity, 0).findViewById(R.id.ivUp).performClick();
        View row = row(activity, 0);
        // The count changes from 1 to 2 at once, before the server answers, which the wait below
        // checks separately.
        assertEquals("2", ((TextView) row.findViewById(R.id.tvVoteCount)).getText().toString());
        assertTrue(row.findViewById(R.id.ivUp).isSelected());
        waitFor("the upvote on the server", () -> myVote(guest) == 1);

        // Clicking the same arrow again withdraws the vote: back to 1 and unselected.
        row.findViewById(R.id.ivUp).performClick();
        assertEquals("1", ((TextView) row(activity, 0).findViewById(R.id.tvVoteCount)).getText().toString());
        assertFalse(row(activity, 0).findViewById(R.id.ivUp).isSelected());
        waitFor("the withdrawn vote on the server", () -> myVote(guest) == 0);

        // A downvote from no vote lands at -1 on the server.
        row(activity, 0).findViewById(R.id.ivDown).performClick();
        assertTrue(row(activity, 0).findViewById(R.id.ivDown).isSelected());
        waitFor("the downvote on the server", () -> myVote(guest) == -1);
    }

    private int myVote(String token) throws Exception {
        // The only queued song is first, and its vote field is the given phone's own vote.
        return api("GET", "/getsongs/" + uuid, token, null).getJSONArray("songs").getJSONObject(0).getInt("vote");
    }

    @Test
    public void searchesSpotifyMergesRoomSongsAndAdds() throws Exception {
        partyRoom();
        vote(host, uuid, "trk0007", true);
        vote(host, uuid, "trk0002", true);
        // Counted before opening the room, since Volley queues from earlier activities may still
        // run; each queue starts 4 NetworkDispatcher threads by default.
        long networkThreads = networkThreads();
        RoomActivity activity = openRoom(host, join(host, passphrase)).get();
        // Paper Boats plus the two tracks just added.
        waitFor("the queue", () -> songs(activity).split(";").length == 3);

        search(activity, "night");
        // 9 kept of the first page of 50, 10 of the second; the explicit Summer Night is in the room.
        waitFor("both pages", () -> songs(activity).split(";").length == 20);
        String found = songs(activity);
        // Rows from the room come before the search hits.
        assertTrue(found, found.startsWith("Summer Night;City Night;"));
        assertTrue(found.contains("Night Quiet 11;"));
        assertFalse(found.contains("Silent Night;"));
        assertTrue("the room's copy", song(activity, "Friday Night").isAdded());

        // Row 1 is City Night; adding it queues it, and the list then returns to the room's songs,
        // dropping Night Quiet 11.
        row(activity, 1).findViewById(R.id.rlAddContainer).performClick();
        waitFor("City Night added", () -> songs(activity).contains("City Night;"));
        waitFor("the room's list back", () -> !songs(activity).contains("Night Quiet 11;"));
        // The album art and both search pages went through one queue, the room's calls through another.
        assertTrue(networkThreads() <= networkThreads + 8);
    }

    private static long networkThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void searchRules() throws Exception {
        JSONObject room = partyRoom();
        // Restricts guest songs before the guest opens the room.
        api("POST", "/update-config/", host, new JSONObject().put("room", uuid).put("token", "")
                .put("config", room.getJSONObject("config").put("restrict_guest_songs", true)));
        vote(host, uuid, "trk0007", true);
        RoomActivity activity = openAsGuest().get();
        waitFor("the queue", () -> songs(activity).equals("Paper Boats;Friday Night;"));

        search(activity, "");
        // An empty query is refused with the Search Song dialog.
        dialog("Search Song");
        // A guest who may not add songs only filters the room's own songs.
        search(activity, "NIGHT");
        // The filter ignores case: NIGHT matches Friday Night.
        assertEquals("Friday Night;", songs(activity));
        ((TextView) activity.findViewById(R.id.etSearch)).setText("");
        // Clearing the field, without a search action, brings the whole list back.
        waitFor("the room's list back", () -> songs(activity).equals("Paper Boats;Friday Night;"));
    }

    @Test
    public void guestPlayerViewShowsTheCurrentSongAndItsArt() throws Exception {
        host = otherPhone();
        passphrase = unique("guestview");
        uuid = room(host, passphrase).getString("uuid");
        RoomActivity activity = openAsGuest().get();
        MediaPlayerView player = player(activity);
        // With nothing playing, the player view shows placeholder texts and hides the vote count
        // and both controls.
        waitFor("the empty queue", () -> player.songName.getText().toString()
                .equals(activity.getString(R.string.no_songs_default)));
        assertEquals(activity.getString(R.string.add_songs), player.artistName.getText().toString());
        assertEquals(View.GONE, player.voteCount.getVisibility());
        assertEquals(View.GONE, player.playPause.getVisibility());
        assertEquals(View.GONE, player.playNext.getVisibility());

        vote(host, uuid, "trk0071", true);
        waitFor("the current song", () -> player.songName.getText().toString().equals("Sunrise Drive"));
        assertEquals("Juniper Vale", player.artistName.getText().toString());
        // One vote reads in the singular; the art shown must be the 300 px wide image.
        assertEquals("1 vote", player.voteCount.getText().toString());
        waitFor("the 300 px album art", () -> player.ivAlbumArt.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) player.ivAlbumArt.getDrawable()).getBitmap().getWidth() == 300);

        vote(host, uuid, "trk0072", true);
        vote(guest, uuid, "trk0072", true);
        vote(otherPhone(), uuid, "trk0072", true);
        waitFor("three votes in the list", () -> songs(activity).equals("Paper Boats;")
                && song(activity, "Paper Boats").getVotes() == 3);
        // Three phones voted for the waiting track; the host then advances the room through the
        // API, and the player view shows the new current song with 3 votes in the plural.
        api("POST", "/host/", host, new JSONObject().put("room", uuid));
        waitFor("the next song", () -> player.voteCount.getText().toString().equals("3 votes"));
    }

    @Test
    public void hostDeletesASongAndGuestsCannot() throws Exception {
        partyRoom();
        RoomActivity activity = openRoom(host, join(host, passphrase)).get();
        waitFor("the queue", () -> songs(activity).equals("Paper Boats;"));
        ListView list = activity.findViewById(R.id.lvSongs);
        // Calls the long-click listener directly on row 0, which the host's list has.
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, 0), 0, 0);
        dialog("Delete").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the row removed", () -> songs(activity).isEmpty());
        // The server confirms the delete.
        assertEquals(0, api("GET", "/getsongs/" + uuid, host, null).getJSONArray("songs").length());

        RoomActivity guestActivity = openAsGuest().get();
        // A guest's list gets no long-click listener, so there is no delete path.
        assertNull(((ListView) guestActivity.findViewById(R.id.lvSongs)).getOnItemLongClickListener());
    }

    @Test
    public void backAsksBeforeLeavingAndLeavingReleasesTheRoom() throws Exception {
        partyRoom();
        ActivityController<RoomActivity> controller = openAsGuest();
        RoomActivity activity = controller.get();

        activity.onBackPressed();
        // Declining the dialog keeps the activity; idling runs the click's effects.
        dialog("Exit Room").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        dialog("Exit Room").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // After destroy the latest wake lock is released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
