/*
 * A Volley JSON request that attaches the stored token to every call and can drive a progress
 * dialog. The constructor reads the token, logs the URL and body, and shows the dialog. Whichever
 * of deliverResponse or deliverError runs afterwards dismisses it.
 */
package com.selnebex.music.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.security.acl.NotOwnerException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AuthenticatedJsonObjectRequest extends JsonObjectRequest {
    private final String TAG = AuthenticatedJsonObjectRequest.class.getSimpleName();
    private final String mToken;

    private ProgressDialog mProgressDialog;
    public AuthenticatedJsonObjectRequest(Context context, int method, String url, JSONObject jsonRequest,
                                          Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                                          ProgressDialog progressDialog) throws NotOwnerException {
        super(method, url, jsonRequest, listener, errorListener);

        // The token comes from app-private shared preferences. A missing value aborts construction
        // with NotOwnerException before the dialog is shown, so no dialog is left open.
        SharedPreferences settings = context.getSharedPreferences("XYLO_PREFERENCES",
                Context.MODE_PRIVATE);
        mToken = settings.getString("XP_TOKEN", null);
        if(mToken == null) {
            Log.e(TAG, "Not owner exception");
            throw new NotOwnerException();
        }
        // A null body is logged as an empty string.
        String logStr = String.format(Locale.US, "URL: %s; BODY: %s", url,
                jsonRequest == null ? "" : jsonRequest.toString());
        Log.d(TAG, logStr);
        mProgressDialog = progressDialog;
        if(mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // The listener runs first and then the dialog closes; the same order holds for errors
        // below.
        super.deliverResponse(response);
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<>();
        // The token is sent as "Token <value>" in the Authorization header, along with a JSON
        // content type.
        headers.put("Authorization", "Token " + mToken);
        headers.put("Content-Type", "application/json");
        return headers;
    }
}
