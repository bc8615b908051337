/*
 * Holds the backend and Spotify Web API addresses the app calls, plus a set of integer priority
 * levels. Every backend address is built from DOMAIN by concatenation or formatting once, when the
 * nested class is first initialized. Because the fields are plain static Strings, a later change
 * to DOMAIN or API_URL does not alter the endpoints already computed.
 */
package com.selnebex.music;

import java.util.Locale;

public class Constants {
    public static class URL {
        public static String DOMAIN = "www.api-host.example";

        public static String HTTP = "http://" + DOMAIN + ":8000/api";
        public static String HTTPS = "https://" + DOMAIN + ":7772/api";
        /**
         * Every endpoint from CREATE_ROOM to GET_SONGS is appended to API_URL, so with HTTPS
         * chosen here they all target port 7772.
         */
        public static String API_URL = HTTPS;

        public static String CREATE_ROOM = API_URL + "/createroom/";
        public static String JOIN_ROOM = API_URL + "/joinroom/";
        public static String VOTE_ROOM = API_URL + "/vote/";
        public static String REGISTER = API_URL + "/register/";
        public static String TOKEN_AUTH = API_URL + "/token-auth/";
        public static String HOST = API_URL + "/host/";
        public static String UPDATE_CONFIG = API_URL + "/update-config/";
        /**
         * Template only: callers must pass it through String.format with one string argument,
         * since the raw %s is not a usable path segment.
         */
        public static String GET_SONGS = API_URL + "/getsongs/%s";
        public static String SOCKET_GET_SONGS = "http://" + DOMAIN + ":7771/?room=%s";

        public static String HEROKU = String.format(Locale.US, "https://%s:7772/android_swap/", DOMAIN);
        public static String HEROKU_SWAP = HEROKU + "swap";
        public static String HEROKU_REFRESH = HEROKU + "refresh";

        /**
         * Takes a query string for %s and an integer offset for %d; with limit fixed at 50,
         * offsets 0 and 50 together cover the first 100 matches.
         */
        public static String SPOTIFY_SEARCH = "https://api.spotify.com/v1/search?q=%s&type=track&limit=50&offset=%d";
        public static String SPOTIFY_ME = "https://api.spotify.com/v1/me";
        public static String SPOTIFY_PLAYLISTS = "https://api.spotify.com/v1/me/playlists";
        public static String SPOTIFY_TRACK = "https://api.spotify.com/v1/tracks/%s";

    }

    public static class Priority {
        public static int SEV_1 = 1;
        public static int SEV_2 = 2;
        public static int SEV_3 = 3;

        public static int WARN = 90;
        public static int INFO = 100;
    }
}
