/*
 * The string-response counterpart of AuthenticatedJsonObjectRequest, with the same token lookup,
 * headers and dialog handling. It sends no request body and delivers the raw response text to the
 * listener. Construction shows the dialog, and delivery of either a response or an error dismisses
 * it.
 */
package com.selnebex.music.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.security.acl.NotOwnerException;
import java.util.HashMap;
import java.util.Map;

public class AuthenticatedStringRequest extends StringRequest {
    private final String TAG = AuthenticatedStringRequest.class.getSimpleName();
    private final String mToken;

    private ProgressDialog mProgressDialog;

    public AuthenticatedStringRequest(Context context, int method, String url,
                                      Response.Listener<String> listener, Response.ErrorListener errorListener,
                                      ProgressDialog progressDialog) throws NotOwnerException {
        super(method, url, listener, errorListener);
        SharedPreferences settings = context.getSharedPreferences("XYLO_PREFERENCES",
                Context.MODE_PRIVATE);
        // Only the URL is logged here, and it is logged before the token check, so it appears even
        // when construction then fails.
        Log.d(TAG, url);
        mToken = settings.getString("XP_TOKEN", null);

        // A missing token throws before the dialog is shown.
        if(mToken == null) {
            Log.e(TAG, "Not owner exception");
            throw new NotOwnerException();
        }
        mProgressDialog = progressDialog;
        if(mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    @Override
    protected void deliverResponse(String response) {
        // Dismissal comes after the listener, so the listener runs while the dialog is still up.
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
        // The JSON content type is sent even though this request carries no body.
        headers.put("Authorization", "Token " + mToken);
        headers.put("Content-Type", "application/json");
        return headers;
    }
}
