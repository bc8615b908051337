/*
 * Drives the create form of the main activity against the server. The first test goes through a
 * simulated Spotify login result, the created-room dialog with its countdown button, and the start
 * of the room screen as host with the simulated position. The second test creates a room with
 * location off, then repeats the room name so the server refuses it.
 */
package com.selnebex.music.main;

import static com.selnebex.music.TestSupport.app;
import static com.selnebex.music.TestSupport.dialog;
import static com.selnebex.music.TestSupport.startApp;
import static com.selnebex.music.TestSupport.unique;
import static com.selnebex.music.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.selnebex.music.R;
import com.selnebex.music.TestSupport;
import com.selnebex.music.model.RoomModel;
import com.selnebex.music.room.RoomActivity;
import com.spotify.sdk.android.authentication.AuthenticationClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CreateRoomTest {

    /**
     * Starts the app on a new device and swaps in the create form. Idling the looper commits the
     * fragment transaction, so the form's views exist before they are looked up.
     */
    private MainActivity createForm(String name, String password) {
        MainActivity activity = startApp();
        activity.showCreateRoom(null);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.etCreateRoom)).setText(name);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        return activity;
    }

    @Test
    public void createsARoomAfterSpotifyLoginAndOpensItAsHost() {
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix is simulated, so the room's coordinates can be checked against it at the end.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-73.6);
        shadowOf(locations).simulateLocation(here);
        String passphrase = unique("pass");
        MainActivity activity = createForm(unique("party"), passphrase);

        activity.findViewById(R.id.bCreateRoom).performClick();
        // No Spotify token is saved in this test, so the click first starts the login activity for
        // a result.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AuthenticationClient.ACTION_LOGIN, login.getAction());
        // The same intent is also kept as a plainly started activity. Taking it here empties that
        // queue, so the later checks only see the room screen.
        assertEquals(login, shadowOf(activity).getNextStartedActivity());
        // The result reaches the form through MainActivity.onActivityResult, and the login code is
        // then exchanged for a token.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra(AuthenticationClient.EXTRA_CODE, "code-1"));

        AlertDialog created = dialog("Room Created");
        assertEquals(SpotifyService.LOGIN_STATUS.LOGGED_IN, SpotifyService.IsSpotifyLoggedIn(activity));
        // The account name arrives later over the network, hence the wait; the expected name is
        // built from the login code.
        waitFor("the Spotify account", () -> SpotifyService.GetSpotifyUsername(activity).equals("listener-code-1"));
        assertTrue(shadowOf(created).getMessage().toString().contains(passphrase));
        Button okay = created.getButton(DialogInterface.BUTTON_POSITIVE);
        // The button starts disabled and counts down from 5. Idling 5.1 seconds of looper time
        // runs every tick and enables it again.
        assertFalse(okay.isEnabled());
        assertEquals("Okay 5", okay.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals("Okay", okay.getText().toString());
        assertTrue(okay.isEnabled());

        okay.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent room = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        RoomModel model = room.getParcelableExtra("DATA");
        assertTrue(model.is_host);
        assertEquals(passphrase, model.passphrase);
        assertEquals(45.5, model.lat, 1e-9);
        // A second start here would mean the room screen was opened twice.
        assertNull("the room opens once", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void errorPaths() {
        // A token saved a minute ago skips the Spotify login, and location is turned off so that
        // no provider is enabled.
        TestSupport.spotifyToken("fresh", "refresh", 1);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        String name = unique("taken");
        MainActivity activity = createForm(name, unique("pass"));
        // No location provider: the settings are offered and the room is still created.
        activity.findViewById(R.id.bCreateRoom).performClick();
        // Both dialogs must appear, so the Location prompt doesn't stop the room from being
        // created.
        dialog("Location");
        dialog("Room Created");

        // The same name again: the server refuses, the user is told.
        ((EditText) activity.findViewById(R.id.etPassword)).setText(unique("pass"));
        activity.findViewById(R.id.bCreateRoom).performClick();
        // The toast only appears after the server answers, so the test waits instead of idling
        // once; startsWith allows detail after the prefix.
        waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Error while creating room"));
    }
}
