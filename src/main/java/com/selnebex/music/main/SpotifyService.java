/*
 * Handles Spotify sign-in, token storage and a few Spotify Web API reads, keeping all its state in
 * the "xylo" shared preferences and one static Volley queue. LoginSpotify opens the Spotify login
 * screen. The host activity hands the result to SpotifyActivityResult, which posts the returned
 * auth code to a swap endpoint, saves the access and refresh tokens, starts a username lookup and
 * then calls Refresh before telling the caller. The saved token and its save time drive
 * IsSpotifyLoggedIn. GetSpotifyToken supplies the bearer header for the playlist request, and
 * search and album-art lookups run on the same Spotify queue.
 */
package com.selnebex.music.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.selnebex.music.Constants;
import com.selnebex.music.Utility;
import com.selnebex.music.api.APIHelper;
import com.selnebex.music.model.PlaylistModel;
import com.selnebex.music.room.SongInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class is used without an instance. The stored tokens, username
 * and save time are shared through the "xylo" preferences file, and spotifyRQ is shared by all Web
 * API calls.
 */
public class SpotifyService {
    public static final String TAG = SpotifyService.class.getSimpleName();

    public static final String REDIRECT_URI = "xylo://spotify_callback";
    public static final String CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
    public static final int POPULARITY_THRESHOLD = 40;

    // See LOGIN_STATUS description below
    public static final int MS_45MIN = 2700000;
    /**
     * Passed to openLoginActivity and checked again in SpotifyActivityResult, so that results from
     * the app's other activities are ignored there.
     */
    public static final int REQUEST_CODE = 1337;

    /**
     * One queue, built on first use, for the Spotify Web API calls. Unlike APIHelper's queue it
     * trusts the system's certificates.
     */
    private static RequestQueue spotifyRQ;

    /**
     * Built lazily on the first call and kept for the life of the process. It uses the application
     * context so that the queue does not hold on to whatever Activity happened to be passed first.
     */
    private static RequestQueue SpotifyRequestQueue(Context context) {
        if (spotifyRQ == null) {
            spotifyRQ = Volley.newRequestQueue(context.getApplicationContext());
        }
        return spotifyRQ;
    }

    /**
     * Refresh calls success once a new access token has been saved. failure is called on a refresh
     * network or JSON error, on a JSON error in the swap reply, and on a login error.
     */
    public interface SpotifyServiceCallback {
        void success();
        void failure();
    };

    public static void LoginSpotify(Activity activity) {
        // Asks for an authorization code rather than a token, so the code still has to be
        // exchanged for tokens; SpotifyActivityResult does that through the swap endpoint.
        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(CLIENT_ID, AuthenticationResponse.Type.CODE, REDIRECT_URI);
        builder.setScopes(new String[]{"user-read-private", "streaming"});
        AuthenticationRequest request = builder.build();
        AuthenticationClient.openLoginActivity(activity, REQUEST_CODE, request);
    }

    /**
     * Meant to be called from the host activity's onActivityResult with the same arguments.
     * Response types other than CODE and ERROR, such as a cancelled login, fall through to default
     * and never call the callback.
     */
    public static void SpotifyActivityResult(final Context context, int requestCode, int resultCode, Intent intent,
            final SpotifyServiceCallback callback) {
        // Check if result comes from the correct activity
        if (requestCode == REQUEST_CODE) {
            AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, intent);
            switch (response.getType()) {
                // Response was successful and contains auth code
                case CODE:
                    final String code = response.getCode();
                    Log.d(TAG, "Successfully received token from Spotify");

                    // HTTP POST swap
                    final ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setTitle("Loading...");
                    progressDialog.setMessage("Authenticating Spotify Login credentials...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Form-encoded POST whose only parameter is the auth code. Volley encodes
                    // getParams into the request body.
                    StringRequest strRequest = new StringRequest(
                        Request.Method.POST,
                        Constants.URL.HEROKU_SWAP,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                progressDialog.dismiss();
                                try {
                                    JSONObject json = new JSONObject(response);
                                    String token = json.getString("access_token");
                                    String refreshToken = json.getString("refresh_token");
                                    // The order matters. saveToken writes the refresh token
                                    // through apply(), which updates the in-memory preferences at
                                    // once, so Refresh can read it on the next line. The caller
                                    // only hears success after that second round trip, which means
                                    // a fresh login makes two token posts.
                                    saveToken(context, token, refreshToken);
                                    makeSpotifyGetUsernameRequest(context, token);
                                    Refresh(context, callback);
                                } catch (JSONException e) {
                                    // getString throws when either access_token or refresh_token
                                    // is missing, so a partial reply saves nothing and is reported
                                    // as failure.
                                    Crashlytics.log(Constants.Priority.SEV_1, TAG+"SpotifyActivityResult", "JSONError"+e.toString());
                                    e.printStackTrace();
                                    callback.failure();
                                }
                                Log.d(TAG, "Successfully got result from swap service, after Spotify");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, "ERROR calling swap service after getting token from Spotify login");
                                progressDialog.dismiss();
                                Crashlytics.log(Constants.Priority.SEV_1, TAG+"SpotifyActivityResult",
                                        "VolleyError "+Utility.VolleyErrorString(error));
                            }
                        }
                    ) {
                        @Override
                        public String getBodyContentType() {
                            return "application/x-www-form-urlencoded; charset=UTF-8";
                        }

                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String,String> headers = new HashMap<>();
                            headers.put("Content-Type", "application/x-www-form-urlencoded");
                            return headers;
                        }
                        @Override
                        protected Map<String, String> getParams(){
                            Map<String, String> params = new HashMap<>();
                            params.put("code", code);
                            return params;
                        }
                    };
                    APIHelper.RQ.getInstance(context).add(strRequest);
                    break;

                // Auth flow returned an error
                case ERROR:
                    Log.e(TAG, "Error getting token from Spotify");
                    Toast.makeText(context, "Error authenticating with Spotify", Toast.LENGTH_LONG).show();
                    Utility.showDialog(context, "Spotify Error", "Error authenticating with Spotify", "Okay");
                    Crashlytics.log(Constants.Priority.WARN, TAG+"SpotifyActivityResult Error", "Error getting token from Spotify");
                    callback.failure();
                    break;

                default:
            }
        }
    }

    /**
     * EXPIRED means the stored save time is more than MS_45MIN old. NOT_LOGGED_IN means neither
     * preference key exists.
     */
    public enum LOGIN_STATUS {
         LOGGED_IN, NOT_LOGGED_IN, EXPIRED
    };

    // If user has not granted permission
    // or has shared preference but it is more than 45 minutes expired
    public static LOGIN_STATUS IsSpotifyLoggedIn(Context context) {
        // Login state comes only from local preferences; no network call is made here.
        SharedPreferences sharedPref = context.getSharedPreferences("xylo", Context.MODE_PRIVATE);
        // NOT_LOGGED_IN is returned only when both keys are absent. If just one of them exists,
        // the check goes on to the age test.
        if ((!sharedPref.contains("SPOTIFY_TOKEN")) && !sharedPref.contains("SPOTIFY_TOKEN_EXPIRY"))
            return LOGIN_STATUS.NOT_LOGGED_IN;
        // SPOTIFY_TOKEN_EXPIRY holds the time the token was saved, not an expiry time, so msDiff
        // is the token's age. For example, saved 50 minutes ago gives 3,000,000 > 2,700,000 and
        // returns EXPIRED, while 30 minutes gives 1,800,000 and returns LOGGED_IN.
        long msDiff = System.currentTimeMillis() - sharedPref.getLong("SPOTIFY_TOKEN_EXPIRY", Long.MIN_VALUE);
        if (msDiff > MS_45MIN)
            return LOGIN_STATUS.EXPIRED;
        else
            return LOGIN_STATUS.LOGGED_IN;
    }

    public static void Logout(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("xylo", Context.MODE_PRIVATE);
        // Clears the whole "xylo" file, so any other keys stored there are removed along with the
        // Spotify token, refresh token, username and save time.
        sharedPref.edit().clear().apply();
    }

    public static String GetSpotifyToken(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("xylo", Context.MODE_PRIVATE);
        // Callers get an empty string rather than null when no token has been saved.
        return sharedPref.getString("SPOTIFY_TOKEN", "");
    }

    public static String GetSpotifyUsername(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("xylo", Context.MODE_PRIVATE);
        return sharedPref.getString("SPOTIFY_USERNAME", "");
    }

    private static void saveToken(Context context, String token, String refreshToken) {
        // When both arguments are null nothing is written. Otherwise the save time is reset, so
        // Refresh's call with only a token restarts the 45-minute window and leaves the stored
        // refresh token in place.
        if (token != null || refreshToken != null) {
            SharedPreferences settings = context.getSharedPreferences("xylo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("SPOTIFY_TOKEN_EXPIRY", System.currentTimeMillis());
            if (token != null)
                editor.putString("SPOTIFY_TOKEN", token);
            if (refreshToken != null)
                editor.putString("SPOTIFY_REFRESH_TOKEN", refreshToken);
            editor.apply();
        }
    }

    // Used to refresh Spotify token
    public static void Refresh(final Context context, final SpotifyServiceCallback callback) {
        SharedPreferences sharedPref = context.getSharedPreferences("xylo", Context.MODE_PRIVATE);
        // Read once when the request is built, not when it is sent.
        final String refresh_token = sharedPref.getString("SPOTIFY_REFRESH_TOKEN", "");
        StringRequest getRequest = new StringRequest(
                Request.Method.POST,
                Constants.URL.HEROKU_REFRESH,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String token = json.getString("access_token");
                            saveToken(context, token, null);
                            callback.success();
                        } catch (JSONException e) {
                            Log.e(TAG, "Error refreshing Spotify due to JSON error: " + e.toString());
                            Crashlytics.log(Constants.Priority.SEV_1, TAG+"Refresh", "JSONError"+e.toString());
                            callback.failure();
                        }
                        Log.d(TAG, "*** Successfully refreshed Spotify token ***");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error refreshing Spotify token due to server error "+Utility.VolleyErrorString(error));
                Crashlytics.log(Constants.Priority.SEV_1, TAG+"Refresh", Utility.VolleyErrorString(error));
                callback.failure();
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("refresh_token", refresh_token);
                return params;
            }
        };
        // Only the refresh request uses the shared retry policy and APIHelper's queue; the Spotify
        // API calls below share SpotifyRequestQueue.
        getRequest.setRetryPolicy(APIHelper.mRetryPolicy);
        // Goes on APIHelper's queue, unlike the Spotify Web API calls further down.
        APIHelper.RQ.getInstance(context).add(getRequest);
    }

    /**
     * Uses the token passed in rather than the stored one. On failure it only logs, so
     * SPOTIFY_USERNAME keeps its earlier value or stays absent.
     */
    private static void makeSpotifyGetUsernameRequest(final Context context, final String token){
        final JsonObjectRequest meRequest = new JsonObjectRequest (Request.Method.GET,
                Constants.URL.SPOTIFY_ME,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            SharedPreferences settings = context.getSharedPreferences("xylo", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            // The "id" field of the profile response is stored as the username
                            // that GetSpotifyUsername returns.
                            editor.putString("SPOTIFY_USERNAME", response.getString("id"));
                            editor.apply();
                        } catch(JSONException e){
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error getting usernamefrom Spotify");
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A new header map is built on each call with the token captured when the request
                // was created.
                Map<String,String> headers;
                try{
                    headers = new HashMap<>();
                    String auth = String.format("Bearer %s", token);
                    headers.put("Authorization", auth);
                } catch(Exception e) {
                    Log.e(TAG, "Authentication Failure");
                    headers = super.getParams();
                }
                return headers;
            }};
        // Runs on its own and is not awaited, so Refresh and its callback may finish before the
        // username is saved.
        SpotifyRequestQueue(context).add(meRequest);
    }

    /**
     * Lists playlists as owner id, name and playlist id. Success and error go to separate
     * handlers, and any parse failure is sent to errorListener as a ParseError.
     */
    public static void GetSpotifyPlaylists(final Context context,
                                           final Callback<PlaylistModel> successHandler,
                                           final Response.ErrorListener errorListener) {
        final JsonObjectRequest playlistRequest = new JsonObjectRequest (Request.Method.GET,
                Constants.URL.SPOTIFY_PLAYLISTS,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            List<PlaylistModel> playlistModels = new ArrayList<>();
                            JSONArray jArr = response.getJSONArray("items");
                            for (int i = 0; i < jArr.length(); i++){
                                // Each item must carry owner.id, name and id. One missing field
                                // throws, discards the whole list and sends a ParseError instead
                                // of a partial result.
                                JSONObject json = jArr.getJSONObject(i);
                                String username = json.getJSONObject("owner").getString("id");
                                PlaylistModel pm = new PlaylistModel(username, json.getString("name"),
                                        json.getString("id"));
                                playlistModels.add(pm);
                            }
                            // Only the page returned by this single request is reported; no
                            // further pages are fetched here.
                            successHandler.success(playlistModels);
                        } catch(JSONException e){
                            Log.e(TAG, "Error while parsing JSON request GetSpotifyPlaylist");
                            Crashlytics.log(Constants.Priority.SEV_3, TAG+"GetSpotifyPlaylists", "JSONError "+e.toString());
                            errorListener.onErrorResponse(new ParseError(e));
                        }
                    }
                },
                errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers;
                try{
                    headers = new HashMap<>();
                    // The token is read from preferences when Volley asks for headers at dispatch
                    // time, so a token refreshed after this request was queued is still used.
                    String auth = String.format("Bearer %s", GetSpotifyToken(context));
                    headers.put("Authorization", auth);
                } catch(Exception e) {
                    Log.e(TAG, "Authentication Failure");
                    headers = super.getParams();
                }
                return headers;
            }};
        SpotifyRequestQueue(context).add(playlistRequest);
    }

    public interface Callback<T> {
        void success(List<T> response);
    }

    /**
     * The handler receives the set built up so far plus its size before the current page. Because
     * the set is a LinkedHashSet, items after position prevCount in iteration order are the newly
     * added ones.
     */
    public interface ContinuousCallback<T> {
        void success(Set<T> response, int prevCount);
    }

    public static void searchSpotify(final Context context,
                                     final String query, final boolean allowExplicit,
                                     final ContinuousCallback<SongInfo> successHandler,
                                     final Response.ErrorListener errorHandler
    ){
        // Starts at page 0 with an empty ordered set that every later page adds to.
        makeSearchSpotifyRequest(context,query,0, allowExplicit,new LinkedHashSet<SongInfo>(),successHandler,errorHandler);
    }

    /**
     * Runs one page of search and may call itself once more for the next page, passing the same
     * set along so results build up across pages.
     */
    private static void makeSearchSpotifyRequest(final Context context,
                                                 final String query, final int pageNum,final boolean allowExplicit,
                                                 final LinkedHashSet<SongInfo> previousPageInfos,
                                                 final ContinuousCallback<SongInfo> successHandler,
                                                 final Response.ErrorListener errorHandler
    ){
        // Locale.US keeps the formatted offset (50 tracks a page) in ASCII digits. The query is trimmed and
        // URI-encoded before it is placed in the URL.
        String searchURL = String.format(Locale.US, Constants.URL.SPOTIFY_SEARCH, Uri.encode(query.trim()), pageNum * 50);
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, searchURL,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        try {
                            JSONArray jArr = jsonResponse.getJSONObject("tracks").getJSONArray("items");
                            // Taken before this page's items are added, so the handler can tell
                            // the new items from the old ones.
                            int prevCount = previousPageInfos.size();
                            // Caps the total at 20 songs across all pages and stops reading items
                            // once the cap is reached. Items for which SongInfo.SpotifySongInfo
                            // returns null are skipped, and items equal to ones already in the set
                            // are not added again, so the set can grow by less than the number of
                            // items read.
                            for (int i = 0; i < jArr.length() && previousPageInfos.size() < 20; i++) {
                                JSONObject json = jArr.getJSONObject(i);
                                SongInfo si = SongInfo.SpotifySongInfo(json,allowExplicit);
                                if (si != null)
                                    previousPageInfos.add(si);
                            }

                            // Called after every page, even when the page added nothing new.
                            successHandler.success(previousPageInfos, prevCount);

                            // Request one more page if the first full page of 50 results gave fewer than 20 songs
                            if (pageNum < 1 && previousPageInfos.size() < 20 && jArr.length() == 50) {
                                makeSearchSpotifyRequest(context, query, pageNum + 1, allowExplicit, previousPageInfos,successHandler, errorHandler);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to parse Spotify response " + e.toString());
                            Crashlytics.log(Constants.Priority.SEV_3,TAG+"searchSpotify", "JSONError "+e.toString());
                            // A parse failure on page 1 reaches errorHandler after success has
                            // already been called for page 0.
                            errorHandler.onErrorResponse(new ParseError(e));
                        }
                    }
                },
                errorHandler);
        SpotifyRequestQueue(context).add(getRequest);
    }

    // Fetches the album art URL of a Spotify track
    public static void GetAlbumArt(Context context, String spotifyId, final Callback<String> successHandler,
                                   Response.ErrorListener errorHandler
    ) {
        // The track id is placed into the URL as given, without encoding.
        String getAlbumURL = String.format(Constants.URL.SPOTIFY_TRACK, spotifyId);
        // Reports a single album-art URL for the track, wrapped in a one-item list to fit
        // Callback.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                getAlbumURL,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        try {
                            JSONArray jArr = jsonResponse.getJSONObject("album").getJSONArray("images");
                            String albumURL = "";
                            // Scans the images from last to first and takes the first one whose
                            // height is 300. If none is found, it takes index 0. For example,
                            // heights [640, 300, 64] pick the 300 image at i=1, while [640, 64]
                            // reaches i=0 and picks the 640 image. An image with no height field
                            // throws and goes to errorHandler.
                            for (int i = jArr.length() - 1; i >= 0; i--) {
                                JSONObject albumObj = jArr.getJSONObject(i);
                                // Prefer the 300px image
                                if (albumObj.getInt("height") == 300
                                        || i == 0) { // Fall back to the first image if there is no 300px art
                                    albumURL = albumObj.getString("url");
                                    break;
                                }
                            }
                            // If the images array is empty, the loop never runs and the handler
                            // still gets a list holding the initial empty URL.
                            List<String> albumImages = new ArrayList<>();
                            albumImages.add(albumURL);
                            successHandler.success(albumImages);
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to get Spotify Album request " + e.toString());
                            Crashlytics.log(Constants.Priority.SEV_3,TAG+"GetAlbumArt", "JSONError "+e.toString());
                            errorHandler.onErrorResponse(new ParseError(e));
                        }
                    }
                },
                errorHandler
        );
        // Shares the Spotify queue and sends no Authorization header of its own.
        SpotifyRequestQueue(context).add(jsonObjectRequest);
    }
}
