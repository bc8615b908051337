/*
 * Checks model rules under Robolectric: a RoomModel keeps its fields through a Parcel, a null
 * playlist reads as Default and is sent back empty, and SongInfo tallies votes and filters Spotify
 * tracks. Inputs are JSON literals, which org.json accepts with unquoted keys and single quotes.
 */
package com.selnebex.music.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.selnebex.music.room.SongInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void roomSurvivesTheParcelBetweenScreens() throws Exception {
        RoomModel room = new RoomModel(new JSONObject("{uuid:'u', name:'n', passphrase:'p', host:7,"
                + " currently_playing:'', created_on:'c', is_open:true, lat:1.5, long:2.5, is_host:true,"
                + " config:{playlist_name:'Focus', playlist_vendor_str:'pl002', playlist_user_id:'me',"
                + " allow_explicit:true, restrict_guest_songs:true}}"));
        Parcel parcel = Parcel.obtain();
        room.writeToParcel(parcel, 0);
        // Rewinds the Parcel so createFromParcel reads from the first written byte instead of past
        // the data.
        parcel.setDataPosition(0);
        RoomModel copy = RoomModel.CREATOR.createFromParcel(parcel);
        assertEquals(2.5, copy.longitude, 0);
        assertEquals("pl002", copy.config.playlist.vendor_str);
        assertEquals("me", copy.config.playlist.owner_id);
        assertTrue(copy.config.allow_explicit && copy.config.restrict_guest_songs && copy.is_host);
    }

    @Test
    public void noPlaylistReadsAsDefaultAndIsSentBackEmpty() throws Exception {
        PlaylistModel none = new PlaylistModel(new JSONObject(
                "{playlist_name:null, playlist_vendor_str:null, playlist_user_id:null}"));
        assertEquals("Default", none.name);
        assertEquals(new PlaylistModel("", "Default", ""), none);
        // json() turns the Default name back into an empty playlist_name.
        assertEquals("", none.json().getString("playlist_name"));
    }

    @Test
    public void votesAndSpotifyFilter() throws Exception {
        SongInfo song = new SongInfo("u", "t", "Song", "Artist", 5, -1, 1000, true);
        // The song starts at 5 votes with this phone's vote at -1; an upvote moves the vote from
        // -1 to +1, so the total rises by 2 to 7, and a second upvote withdraws it, giving 6 and a
        // vote of 0.
        song.vote(true);
        assertEquals(7, song.getVotes());
        song.vote(true);
        assertEquals(6, song.getVotes());
        assertEquals(0, song.getVote());

        String track = "{id:'t', name:'Song', artists:[], duration_ms:1000, explicit:%s, popularity:%d}";
        // With false, a clean track of popularity 39 and an explicit one of 90 both give null,
        // while with true an explicit track of 39 is kept.
        assertNull(SongInfo.SpotifySongInfo(new JSONObject(String.format(track, false, 39)), false));
        assertNull(SongInfo.SpotifySongInfo(new JSONObject(String.format(track, true, 90)), false));
        assertNotNull(SongInfo.SpotifySongInfo(new JSONObject(String.format(track, true, 39)), true));
        // Popularity 0 is kept; the empty artists array reads as N/A and the new song is not yet
        // added.
        SongInfo unrated = SongInfo.SpotifySongInfo(new JSONObject(String.format(track, false, 0)), false);
        assertEquals("N/A", unrated.artist);
        assertFalse(unrated.isAdded());
    }
}
