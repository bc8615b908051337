package com.selnebex.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.selnebex.music.main.MainActivity;
import com.selnebex.music.model.RoomModel;
import com.selnebex.music.room.RoomActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Shared steps of the tests: the phone's id, the app's start, waiting on the network. */
public class TestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A condition to wait for; it may ask the server. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, while the network threads work. */
    public static void waitFor(String what, Condition condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean holds(Condition condition) {
        try {
            return condition.holds();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a shown alert dialog with this title; its message is shadowOf(dialog).getMessage(). */
    public static AlertDialog dialog(String title) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor("the dialog " + title, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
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

    /** Another phone's request to the app's server (path below /api), or to the token swap. */
    public static JSONObject api(String method, String path, String token, Object body) throws Exception {
        boolean form = body instanceof String;
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                (form ? "https://www.api-host.example:7772" : "https://www.api-host.example:7772/api") + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Token " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", form ? "application/x-www-form-urlencoded" : "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            in.transferTo(data);
        }
        String text = data.toString("UTF-8");
        return new JSONObject(text.startsWith("{") ? text : "{}").put("status", status);
    }

    /** Registers another phone with the app's server and returns its API token. */
    public static String otherPhone() throws Exception {
        String id = "phone-" + UUID.randomUUID();
        api("POST", "/register/", null, new JSONObject().put("IMEI", id));
        return api("POST", "/token-auth/", null, new JSONObject().put("username", id).put("password", id)).getString("token");
    }

    /** A room created on the server by the phone with this API token. */
    public static JSONObject room(String token, String passphrase) throws Exception {
        return api("POST", "/createroom/", token, new JSONObject().put("name", "room " + passphrase)
                .put("passphrase", passphrase).put("lat", 1.5).put("long", 2.5));
    }

    public static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A song added to the room by the phone with this token (its upvote). */
    public static JSONObject vote(String token, String room, String track, boolean up) throws Exception {
        return api("POST", "/vote/", token, new JSONObject().put("room", room).put("vendor_str", track).put("upvote", up));
    }

    /** This phone, logged in with the API token, opens the room as the join or create screen does. */
    public static ActivityController<RoomActivity> openRoom(String token, JSONObject room) throws Exception {
        prefs("XYLO_PREFERENCES").edit().putString("XP_TOKEN", token).commit();
        Intent intent = new Intent(app(), RoomActivity.class).putExtra("DATA", new RoomModel(room));
        return Robolectric.buildActivity(RoomActivity.class, intent).setup();
    }

    /** The phone with this token joins the room with this passphrase, as the server answers it. */
    public static JSONObject join(String token, String passphrase) throws Exception {
        return api("POST", "/joinroom/", token, new JSONObject().put("passphrase", passphrase));
    }
}
