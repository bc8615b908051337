/*
 * Checks the device login that runs on each start of the main activity. The first start registers
 * the device and saves a token. A later start with a spoiled token gets the same token back for
 * the same device id.
 */
package com.selnebex.music.main;

import static com.selnebex.music.TestSupport.prefs;
import static com.selnebex.music.TestSupport.startApp;
import static com.selnebex.music.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {

    @Test
    public void firstStartRegistersAndLaterStartsStillGetAToken() {
        startApp();
        SharedPreferences xylo = prefs("XYLO_PREFERENCES");
        String first = xylo.getString("XP_TOKEN", null);

        // The marker value shows whether a later login has written the token again; the wait ends
        // only when it is replaced.
        xylo.edit().putString("XP_TOKEN", "stale").commit();
        // The device id that startApp set is still in place, so the server sees a device that is
        // already registered.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("a token for the registered device", () -> !"stale".equals(xylo.getString("XP_TOKEN", "stale")));
        assertEquals(first, xylo.getString("XP_TOKEN", null));
    }
}
