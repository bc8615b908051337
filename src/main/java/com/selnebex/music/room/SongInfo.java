/*
 * Holds one song's identity, display text and voting state, built either from the server's song
 * JSON or from a Spotify track object. The identity fields are final, while the net vote total,
 * the user's own vote and the added flag change through vote and setAdded. Equality and hashing
 * use only the vendor song id, so entries from either source compare equal when they name the same
 * track.
 */
package com.selnebex.music.room;

import com.selnebex.music.main.SpotifyService;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Represents that data of a song. Not immutable.
 */
public class SongInfo{
    private static final String TAG = SongInfo.class.getSimpleName();
    //Unique to a song on Xylo
    public final String uuid;
    //Unique to a song by vendor
    public final String songID;
    public final String song;
    public final String artist;
    public final int duration; //in millisec

    /**
     * votes is the net total across all users, and vote is this user's share of it; vote() and
     * setAdded() keep the two in step.
     */
    private int votes; //net votes
    private int vote; //either +1, 0, or -1
    private boolean added;

    public SongInfo(String uuid, String songID, String song, String artist,
                     int votes, int vote, int duration, boolean added) {
        this.uuid = uuid;
        this.songID = songID;
        this.song = song;
        this.artist = artist;
        this.votes = votes;
        this.vote = vote;
        this.duration = duration;
        this.added = added;
    }

    public SongInfo(JSONObject j, boolean added) throws JSONException {
        uuid = j.getString("uuid");
        songID = j.getString("vendor_str");
        song = j.getString("name");
        artist = j.getString("artist");
        votes = j.getInt("votes");
        // vote is optional in the JSON and defaults to 0. Every other key is required, and a
        // missing one throws JSONException.
        vote = (j.has("vote")) ? j.getInt("vote") : 0;
        duration = j.getInt("duration_ms");
        this.added = added;
    }

    public boolean isAdded() {
        return added;
    }

    public int getVotes() {
        return votes;
    }

    public int getVote() {
        return vote;
    }

    public void setAdded(boolean value) {
        added = value;
        // Adding a song counts as the adder's upvote, giving one net vote. Removing it resets both
        // counts to zero.
        if (added)
            votes = vote = 1;
        else
            votes = vote = 0;
    }

    /**
     * Vote on the song
     * @param isUpvote if true, this is an upvote
     */
    public void vote(boolean isUpvote) {
        final int voteVal = isUpvote ? 1 : -1;

        //diff is new vote minus old vote
        final int diff = voteVal - vote;

        // Voting the same way twice withdraws the vote. Example: with votes 3 and vote +1, a
        // second upvote gives diff 0, leaving votes 2 and vote 0. A downvote instead gives diff
        // -2, leaving votes 1 and vote -1.
        if (diff == 0) {
            //unvote
            votes -= voteVal;
            vote = 0;
        } else {
            //new vote
            votes += diff;
            vote = voteVal;
        }
    }

    @Override
    public int hashCode() {
        return songID.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof  SongInfo && songID.equals(((SongInfo)other).songID);
    }

    public boolean matches(String q, boolean caseSensitive) {
        // Song and artist are always compared lower-cased; the query is lower-cased only when
        // caseSensitive is false.
        if (!caseSensitive)
            q = q.toLowerCase(Locale.US);
        return song.toLowerCase(Locale.US).contains(q) ||
                artist.toLowerCase(Locale.US).contains(q);
    }

    public static SongInfo SpotifySongInfo(JSONObject j, boolean allowExplicit) throws JSONException {
        //unpopular songs are filtered together with explicit ones
        boolean explicitSong = j.getInt("popularity") > 0 && j.getInt("popularity") < SpotifyService.POPULARITY_THRESHOLD;
        // A song with popularity above 0 but below SpotifyService.POPULARITY_THRESHOLD is treated
        // like an explicit one. Popularity 0 is not filtered by this rule.
        explicitSong |= j.getBoolean("explicit");

        // Filtered songs come back as null, so callers must skip null results.
        if (explicitSong && !allowExplicit) {
            return null;
        }

        JSONArray jArtists = j.getJSONArray("artists");
        String artists = "N/A";
        // Only the first artist's name is kept, and an empty array gives "N/A".
        if (jArtists.length() > 0)
            artists = jArtists.getJSONObject(0).getString("name");

        // Spotify tracks get the fixed uuid "new_song", zero votes and added set to false.
        return new SongInfo(
                "new_song",
                j.getString("id"),
                j.getString("name"),
                artists,
                0, 0,
                j.getInt("duration_ms"),
                false
        );
    }
}
