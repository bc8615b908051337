/*
 * Tests SpotifyService's static helpers on a bare activity. They cover the login status derived
 * from the saved token's age, and the callback results for login results and for a token refresh.
 * The callback records each result in the order it arrives, so one list shows both which calls
 * came and how many.
 */
package com.selnebex.music.main;

import static com.selnebex.music.TestSupport.dialog;
import static com.selnebex.music.TestSupport.spotifyToken;
import static com.selnebex.music.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.spotify.sdk.android.authentication.AuthenticationClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpotifyServiceTest {

    /**
     * Filled by the callback in call order; the final assertion reads it.
     */
    private final List<String> results = new ArrayList<>();
    private final SpotifyService.SpotifyServiceCallback callback = new SpotifyService.SpotifyServiceCallback() {
        @Override
        public void success() {
            results.add("success");
        }

        @Override
        public void failure() {
            results.add("failure");
        }
    };

    @Test
    public void loginStatusFollowsTheSavedTokenAndItsAge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(SpotifyService.LOGIN_STATUS.NOT_LOGGED_IN, SpotifyService.IsSpotifyLoggedIn(activity));
        // 44 minutes counts as logged in and 46 as expired, so the token's lifetime lies between
        // the two.
        spotifyToken("token", "refresh", 44);
        assertEquals(SpotifyService.LOGIN_STATUS.LOGGED_IN, SpotifyService.IsSpotifyLoggedIn(activity));
        spotifyToken("token", "refresh", 46);
        assertEquals(SpotifyService.LOGIN_STATUS.EXPIRED, SpotifyService.IsSpotifyLoggedIn(activity));
    }

    @Test
    public void failedLoginsAndRefreshesCallFailure() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An error extra makes even a RESULT_OK login fail. It shows a dialog and adds the first
        // failure.
        SpotifyService.SpotifyActivityResult(activity, SpotifyService.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(AuthenticationClient.EXTRA_ERROR, "access_denied"), callback);
        assertEquals("Error authenticating with Spotify",
                shadowOf(dialog("Spotify Error")).getMessage().toString());

        // A cancelled login, or a result for another request, calls neither.
        SpotifyService.SpotifyActivityResult(activity, SpotifyService.REQUEST_CODE, Activity.RESULT_CANCELED, null, callback);
        SpotifyService.SpotifyActivityResult(activity, 7, Activity.RESULT_OK, new Intent(), callback);

        // The server doesn't know this refresh token, so the refresh fails.
        spotifyToken("token", "unknown-refresh-token", 46);
        SpotifyService.Refresh(activity, callback);
        // Waiting for exactly two entries also shows that the cancelled and the foreign result
        // added none.
        waitFor("the refresh", () -> results.size() == 2);
        assertEquals(List.of("failure", "failure"), results);
        // A failed refresh leaves the saved token unchanged.
        assertEquals("token", SpotifyService.GetSpotifyToken(activity));
    }
}
