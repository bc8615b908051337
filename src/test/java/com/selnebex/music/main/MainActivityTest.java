/*
 * Checks that the main screen starts on the join form, that the first button of the top row swaps
 * in the create form, and that creating a room with an empty name shows an error dialog.
 */
package com.selnebex.music.main;

import static com.selnebex.music.TestSupport.dialog;
import static com.selnebex.music.TestSupport.spotifyToken;
import static com.selnebex.music.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.selnebex.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheJoinFormAndSwitchesToCreate() {
        MainActivity activity = startApp();
        assertNotNull(activity.findViewById(R.id.etJoinRoomPassphrase));

        // The button is reached by position: the first child of the first child of the layout
        // under the content view.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) buttons.getChildAt(0)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.flMainActivityContainer) instanceof CreateRoomFragment);

        // A token saved a minute ago skips the Spotify login, so the click goes straight to the
        // form's own checks.
        spotifyToken("fresh", "refresh", 1);
        activity.findViewById(R.id.bCreateRoom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Room Name cannot be empty", shadowOf(dialog("Error Creating")).getMessage().toString());
    }
}
