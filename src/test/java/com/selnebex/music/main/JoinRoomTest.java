/*
 * Joins rooms by passphrase from the join form, using rooms created on the server either by
 * another phone or with this phone's own token. It checks three cases: a guest needs no Spotify
 * login, a host whose Spotify token is past its lifetime gets it refreshed before the room opens,
 * and an unknown passphrase shows an error dialog.
 */
package com.selnebex.music.main;

import static com.selnebex.music.TestSupport.dialog;
import static com.selnebex.music.TestSupport.otherPhone;
import static com.selnebex.music.TestSupport.prefs;
import static com.selnebex.music.TestSupport.room;
import static com.selnebex.music.TestSupport.startApp;
import static com.selnebex.music.TestSupport.unique;
import static com.selnebex.music.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.selnebex.music.R;
import com.selnebex.music.TestSupport;
import com.selnebex.music.model.RoomModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoinRoomTest {

    /**
     * Peeking leaves the intent queued until the server's answer starts the room screen; only then
     * is it taken.
     */
    private static RoomModel join(MainActivity activity, String passphrase) {
        ((EditText) activity.findViewById(R.id.etJoinRoomPassphrase)).setText(passphrase);
        activity.findViewById(R.id.bJoinRoom).performClick();
        waitFor("the room", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent room = shadowOf(activity).getNextStartedActivity();
        return room.getParcelableExtra("DATA");
    }

    @Test
    public void guestJoinsWithoutSpotify() throws Exception {
        String passphrase = unique("guest");
        // The room belongs to a separately registered device, so this phone joins as a guest.
        room(otherPhone(), passphrase);
        MainActivity activity = startApp();

        RoomModel model = join(activity, passphrase);
        assertFalse(model.is_host);
        assertEquals(passphrase, model.passphrase);
        assertNull("no Spotify login", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void hostWithExpiredSpotifyTokenRefreshesFirst() throws Exception {
        MainActivity activity = startApp();
        String passphrase = unique("host");
        // The room is created with this phone's own token, which makes this phone its host.
        room(prefs("XYLO_PREFERENCES").getString("XP_TOKEN", null), passphrase);
        // A swap with a form body gives a refresh token the server knows, so the later refresh can
        // succeed.
        String refresh = TestSupport.api("POST", "/android_swap/swap", null, "code=join-1").getString("refresh_token");
        // A token saved 46 minutes ago counts as expired, as SpotifyServiceTest shows with 44 and
        // 46 minutes.
        TestSupport.spotifyToken("old", refresh, 46);

        assertTrue(join(activity, passphrase).is_host);
        assertEquals(SpotifyService.LOGIN_STATUS.LOGGED_IN, SpotifyService.IsSpotifyLoggedIn(activity));
        // A token different from the saved one shows that the refresh ran and stored its result.
        assertFalse("old".equals(SpotifyService.GetSpotifyToken(activity)));
    }

    @Test
    public void unknownPassphraseCannotConnect() {
        MainActivity activity = startApp();
        ((EditText) activity.findViewById(R.id.etJoinRoomPassphrase)).setText(unique("nobody"));
        activity.findViewById(R.id.bJoinRoom).performClick();
        assertEquals("Cannot connect to this room", shadowOf(dialog("Error")).getMessage().toString());
    }
}
