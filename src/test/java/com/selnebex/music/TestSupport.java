package com.selnebex.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.selnebex.music.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: the phone's id, the app's start, waiting on the network. */
public class TestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, while the network threads work. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A new phone: its own device id. */
    public static String newDevice() {
        String id = "device-" + UUID.randomUUID();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
        return id;
    }

    /** Starts the app on a new phone as its launcher does, and waits for the device login. */
    public static MainActivity startApp() {
        newDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup().get();
        waitFor("the API token", () -> prefs("XYLO_PREFERENCES").contains("XP_TOKEN"));
        return activity;
    }

    /** A Spotify token as saved by a login the given minutes ago. */
    public static void spotifyToken(String token, String refreshToken, int minutesAgo) {
        prefs("xylo").edit().putString("SPOTIFY_TOKEN", token).putString("SPOTIFY_REFRESH_TOKEN", refreshToken)
                .putLong("SPOTIFY_TOKEN_EXPIRY", System.currentTimeMillis() - minutesAgo * 60000L).commit();
    }
}
