/*
 * Registers this device with the server once, then fetches an auth token and stores it in private
 * shared preferences. login starts a Bolts background task. When the XP_REGISTERED key is absent,
 * the task posts the device MAC as "IMEI" to the register URL and blocks on a latch until Volley
 * answers. The continuation then posts the MAC as both username and password to the token URL and
 * saves the returned token under XP_TOKEN. Both requests share one queue from APIHelper.RQ and
 * must run in this order.
 */
package com.selnebex.music.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.selnebex.music.Constants;
import com.selnebex.music.Utility;
import com.selnebex.music.api.APIHelper;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService {
    public static String TAG = LoginService.class.getName();

    /**
     * Returns at once, since the work happens on a background thread and in Volley callbacks, so
     * callers cannot tell when XP_TOKEN has been written.
     */
    public static void login(final Context context) {
        final SharedPreferences sharedpreferences = context.getSharedPreferences("XYLO_PREFERENCES",
                Context.MODE_PRIVATE);
        final RequestQueue queue = APIHelper.RQ.getInstance(context);
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Registration is skipped when XP_REGISTERED is already present, and the task then
                // completes straight away with null.
                if (!sharedpreferences.contains("XP_REGISTERED")) {
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("IMEI", Utility.getMAC(context));

                    final String mRequestBody = jsonBody.toString();
                    // The token request below needs the registration to be done first.
                    final CountDownLatch registered = new CountDownLatch(1);
                    // Both listeners count the latch down, so await returns after a success or
                    // after any error. A 400 status is treated as already registered.
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.URL.REGISTER, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            registered.countDown();
                            Log.i(TAG, "Successfully got response");
                            // The body is compared against a JSON string literal, hence the
                            // embedded quotes; this case is only logged.
                            if (response.equals("\"Exists\"")) {
                                Log.i(TAG, "Exists");
                            }
                        }
                    },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    registered.countDown();
                                    if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
                                        Log.i(TAG, "Already registered");
                                    } else {
                                        String responseString = "Network error response";
                                        if (error.networkResponse != null && error.networkResponse.data != null)
                                            responseString = Utility.string(error.networkResponse.data);
                                        Log.e(TAG, responseString);
                                        Toast.makeText(context, "Network error response",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                    ) {
                        // StringRequest sends no body of its own, so this override and getBody are
                        // both needed to POST the JSON payload.
                        @Override
                        public String getBodyContentType() {
                            return "application/json";
                        }

                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            try {
                                // Encodes the JSON text as UTF-8 bytes; if the encoding is
                                // unsupported, the request is sent with no body.
                                return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                            } catch (UnsupportedEncodingException uee) {
                                uee.printStackTrace();
                                return null;
                            }
                        }
                    };
                    queue.add(stringRequest);
                    // Blocks only the background thread. Volley delivers its callbacks on the main
                    // thread, so they can release the latch while this thread waits.
                    registered.await();
                }
                return null;
            }
        }).continueWithTask(new Continuation<Object, Task<Object>>() {
            @Override
            public Task<Object> then(Task<Object> task) throws Exception {
                // isFaulted is true only when call threw, such as a JSONException from put or an
                // interrupt during await. A Volley error does not fault the task, so the token
                // request is still sent after a failed registration.
                if (task.isFaulted()) {
                    Log.e(TAG, "Error while registering");
                    Toast.makeText(context, "Error while registering", Toast.LENGTH_SHORT).show();
                } else {
                    final String mac = Utility.getMAC(context);
                    JSONObject mRequestJSON = new JSONObject();
                    mRequestJSON.put("username", mac);
                    mRequestJSON.put("password", mac);

                    // Volley's JsonObjectRequest uses POST when a request body is given, as here.
                    final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                            Constants.URL.TOKEN_AUTH, mRequestJSON, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                SharedPreferences.Editor editor = sharedpreferences.edit();
                                // apply writes asynchronously. If the reply has no token, the
                                // error is logged and nothing is stored, leaving any earlier
                                // XP_TOKEN in place.
                                editor.putString("XP_TOKEN",
                                        response.getString("token"));
                                editor.apply();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e(TAG, "Error decoding login response " + response.toString());
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A token failure is only shown as a toast; nothing is retried and no
                            // preference changes.
                            Toast.makeText(context, "Login Network error response",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }){
                        @Override
                        public String getBodyContentType() {
                            return "application/json";
                        }
                    };
                    queue.add(jsonObjectRequest);
                }
                // The continuation's result is null, and login returns void, so callers receive
                // nothing back.
                return null;
            }
        });
    }
}
