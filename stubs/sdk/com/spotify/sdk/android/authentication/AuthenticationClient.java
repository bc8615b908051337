/*
 * Stand-in for Spotify's auth SDK (a sign-in service that is not rebuilt here). openLoginActivity
 * asks for Spotify's login screen for a result; the screen answers with an Intent holding
 * EXTRA_CODE (the authorization code) or EXTRA_ERROR, which getResponse reads back.
 */
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;

public class AuthenticationClient {
    public static final String ACTION_LOGIN = "com.spotify.sdk.android.authentication.LOGIN";
    public static final String EXTRA_CLIENT_ID = "client_id";
    public static final String EXTRA_REDIRECT_URI = "redirect_uri";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_ERROR = "error";

    public static void openLoginActivity(Activity activity, int requestCode, AuthenticationRequest request) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putExtra(EXTRA_CLIENT_ID, request.clientId)
                .putExtra(EXTRA_REDIRECT_URI, request.redirectUri)
                .putExtra("response_type", request.responseType.name())
                .putExtra("scopes", request.scopes);
        activity.startActivityForResult(intent, requestCode);
    }

    public static AuthenticationResponse getResponse(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null);
        }
        if (intent.hasExtra(EXTRA_ERROR)) {
            return new AuthenticationResponse(AuthenticationResponse.Type.ERROR, null);
        }
        String code = intent.getStringExtra(EXTRA_CODE);
        return new AuthenticationResponse(code == null ? AuthenticationResponse.Type.EMPTY
                : AuthenticationResponse.Type.CODE, code);
    }
}
