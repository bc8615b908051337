/*
 * Stand-in for Spotify's auth SDK (a sign-in service that is not rebuilt here): the outcome of a
 * login, read from the login screen's result.
 */
package com.spotify.sdk.android.authentication;

public class AuthenticationResponse {
    public enum Type {
        CODE, TOKEN, ERROR, EMPTY
    }

    private final Type type;
    private final String code;

    AuthenticationResponse(Type type, String code) {
        this.type = type;
        this.code = code;
    }

    public Type getType() {
        return type;
    }

    public String getCode() {
        return code;
    }
}
