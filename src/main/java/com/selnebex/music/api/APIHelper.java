/*
 * Builds and sends the app's authenticated JSON calls to the server: creating and joining rooms,
 * voting, fetching songs, advancing or deleting a song, and updating a room's config. Each method
 * assembles a JSON body (or, for getSongs, a URL), wraps the caller's error listener so that
 * failures are first logged to Crashlytics, and adds an AuthenticatedJsonObjectRequest to the
 * single queue held by RQ. The request constructor reads the stored token and throws
 * NotOwnerException when there is none, so every method here can throw before anything is queued.
 * Responses and errors arrive later through the listeners passed in.
 */
package com.selnebex.music.api;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.selnebex.music.Constants;
import com.selnebex.music.Utility;
import com.selnebex.music.api.ssl.SSLHurtStack;
import com.selnebex.music.model.RoomModel;

import java.security.acl.NotOwnerException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class APIHelper {

    private static final String TAG = APIHelper.class.getSimpleName();

    public static final int DEFAULT_TIMEOUT = 10000;

    /**
     * Used only by nextSong and deleteSong: a 10000 ms first timeout, one retry and a backoff
     * multiplier of 1.0. Under Volley's DefaultRetryPolicy the retry's timeout therefore grows to
     * 20000 ms (10000 + 10000 × 1.0). The other calls keep Volley's default policy.
     */
    public static final RetryPolicy mRetryPolicy = new DefaultRetryPolicy(DEFAULT_TIMEOUT, 1, 1.0F);

    public static void createRoom(final Context context, String name, String passphrase, double latitude, double longitude,
                                  Response.Listener<JSONObject> response,
                                  final Response.ErrorListener errorHandler) throws NotOwnerException {
        // A JSONException from put is only printed, so the request is still sent with whatever
        // fields were added before it.
        final JSONObject jsonBody = new JSONObject();
        try {
            // Name and passphrase are trimmed before sending; latitude and longitude go as numbers
            // under "lat" and "long".
            jsonBody.put("name", name.trim());
            jsonBody.put("passphrase", passphrase.trim());
            jsonBody.put("lat", latitude);
            jsonBody.put("long", longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The dialog is not cancelable, so the user can't dismiss it. The request constructor
        // shows it, and the request dismisses it once a response or error is delivered.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Loading...");
        progressDialog.setMessage("Trying to create room...");
        progressDialog.setCancelable(false);

        final AuthenticatedJsonObjectRequest request = new AuthenticatedJsonObjectRequest(context, Request.Method.POST,
                Constants.URL.CREATE_ROOM, jsonBody, response, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The log tag is TAG joined directly to the method name, which gives
                // "APIHelpercreateRoom".
                Crashlytics.log(Constants.Priority.WARN, TAG + "createRoom", Utility.VolleyErrorString(error));
                // After logging, the caller's handler still receives the original error.
                errorHandler.onErrorResponse(error);
            }
        }, progressDialog);
        // Adding only queues the request; the listeners run later, and the request then dismisses
        // its dialog.
        RQ.getInstance(context).add(request);
    }

    public static void joinRoom(final Context context, String passphrase, double latitude, double longitude,
                                final Response.Listener<JSONObject> response,
                                final Response.ErrorListener errorHandler) throws NotOwnerException {
        final JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("passphrase", passphrase.trim());
            jsonBody.put("lat", latitude);
            jsonBody.put("long", longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same blocking dialog flow as createRoom; joining sends only the passphrase and location,
        // with no name.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Loading...");
        progressDialog.setMessage("Trying to join room...");
        progressDialog.setCancelable(false);

        final AuthenticatedJsonObjectRequest request = new AuthenticatedJsonObjectRequest(context, Request.Method.POST,
                Constants.URL.JOIN_ROOM, jsonBody, response, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.log(Constants.Priority.WARN, TAG + "joinRoom", Utility.VolleyErrorString(error));
                errorHandler.onErrorResponse(error);
            }
        }, progressDialog);
        RQ.getInstance(context).add(request);
    }

    public static void vote(final Context context, boolean upvote, String room, String vendor_str,
                            Response.Listener<JSONObject> response,
                            final Response.ErrorListener errorHandler) throws NotOwnerException {
        // The upvote flag picks the direction, true for up and false for down. Room and vendor_str
        // are passed through unchanged under the same keys.
        final JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("room", room);
            jsonBody.put("vendor_str", vendor_str);
            jsonBody.put("upvote", upvote);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // No dialog is passed for votes or for the remaining calls, so they run without blocking
        // the screen.
        final AuthenticatedJsonObjectRequest request = new AuthenticatedJsonObjectRequest(context, Request.Method.POST,
                Constants.URL.VOTE_ROOM, jsonBody, response, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures from here on are logged at SEV_1, while room creation and joining use
                // WARN.
                Crashlytics.log(Constants.Priority.SEV_1, TAG + "vote", Utility.VolleyErrorString(error));
                errorHandler.onErrorResponse(error);
            }
        }, null);
        RQ.getInstance(context).add(request);
    }

    public static void getSongs(final Context context, String room,
                                Response.Listener<JSONObject> response,
                                final Response.ErrorListener errorHandler) throws NotOwnerException {
        // The room is substituted into the GET_SONGS format string; Locale.US keeps the formatting
        // independent of the device locale.
        String url = String.format(Locale.US, Constants.URL.GET_SONGS, room);

        // A GET with a null body, which the request logs as an empty body string.
        final AuthenticatedJsonObjectRequest request = new AuthenticatedJsonObjectRequest(context, Request.Method.GET,
                url, null, response, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.log(Constants.Priority.SEV_1, TAG + "getSongs", Utility.VolleyErrorString(error));
                errorHandler.onErrorResponse(error);
            }
        }, null);
        RQ.getInstance(context).add(request);
    }

    public static void nextSong(final Context context, String room,
                                Response.Listener<JSONObject> response,
                                final Response.ErrorListener errorHandler) throws NotOwnerException {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("room", room);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // nextSong and deleteSong target the same HOST URL and differ by method and body: POST
        // with just the room here, PUT with song and room in deleteSong.
        AuthenticatedJsonObjectRequest request = new AuthenticatedJsonObjectRequest(context, Request.Method.POST,
                Constants.URL.HOST, jsonBody, response, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.log(Constants.Priority.SEV_1, TAG + "nextSong", Utility.VolleyErrorString(error));
                errorHandler.onErrorResponse(error);
            }
        }, null);
        request.setRetryPolicy(mRetryPolicy); // this is what volley uses int timeoutMs, int retryMax, float backoff in that order
        RQ.getInstance(context).add(request);
    }

    public static void deleteSong(final Context context, String song, String room,
                                  Response.Listener<JSONObject> response,
                                  final Response.ErrorListener errorHandler) throws NotOwnerException {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("song", song);
            jsonBody.put("room", room);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AuthenticatedJsonObjectRequest request = new AuthenticatedJsonObjectRequest(context, Request.Method.PUT,
                Constants.URL.HOST, jsonBody, response, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.log(Constants.Priority.SEV_1, TAG + "deleteSong", Utility.VolleyErrorString(error));
                errorHandler.onErrorResponse(error);
            }
        }, null);
        request.setRetryPolicy(mRetryPolicy); // this is what volley uses int timeoutMs, int retryMax, float backoff in that order
        RQ.getInstance(context).add(request);
    }

    public static void updateConfig(final Context context, String room, String spotifyToken, RoomModel.Config config,
                                    Response.Listener<JSONObject> response,
                                    final Response.ErrorListener errorHandler) throws NotOwnerException {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("room", room);
            jsonBody.put("token", spotifyToken);
            // The config object serialises itself via json() and is nested under "config", next to
            // the room and token.
            jsonBody.put("config", config.json());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AuthenticatedJsonObjectRequest request = new AuthenticatedJsonObjectRequest(context, Request.Method.POST,
                Constants.URL.UPDATE_CONFIG, jsonBody, response, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.log(Constants.Priority.SEV_1, TAG + "updateConfig", Utility.VolleyErrorString(error));
                errorHandler.onErrorResponse(error);
            }
        }, null);
        RQ.getInstance(context).add(request);
    }
    /**
     * Holds one process-wide RequestQueue, shared by every call in APIHelper.
     */
    public static class RQ {
        private static RequestQueue volleyRQ;

        /**
         * The queue is created lazily on first use, with an SSLHurtStack. Once it exists, the
         * context passed on later calls is ignored.
         */
        public static RequestQueue getInstance(Context context) {
            if (volleyRQ == null) {
                volleyRQ =  Volley.newRequestQueue(context, new SSLHurtStack(context));
            }
            return volleyRQ;
        }
    }
}
