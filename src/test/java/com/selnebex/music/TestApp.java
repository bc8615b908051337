package com.selnebex.music;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.selnebex.music.api.APIHelper;
import com.selnebex.music.main.SpotifyService;

import java.lang.reflect.Field;

/**
 * Each test starts the app as a new process would. Robolectric keeps the app's static fields
 * across tests, and drops main-looper work a test leaves behind: a Volley delivery lost that way
 * would hold later requests to the same URL in a shared queue (APIHelper's, SpotifyService's)
 * forever. So every test starts with new queues, as a new process does.
 */
public class TestApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        newQueue(APIHelper.RQ.class, "volleyRQ");
        newQueue(SpotifyService.class, "spotifyRQ");
    }

    private static void newQueue(Class<?> owner, String name) {
        try {
            Field queue = owner.getDeclaredField(name);
            queue.setAccessible(true);
            if (queue.get(null) != null) ((RequestQueue) queue.get(null)).stop();
            queue.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
