/*
 * Stand-in for the Spotify Web API (https://api.spotify.com, which can't be reached here) and for
 * the Spotify sign-in token swap that the app's server offers on /android_swap/. It serves the
 * catalogue in stubs/server/catalogue.tsv: search, tracks with album images (small PNG files it
 * draws itself), and, for a signed-in account, /v1/me and its playlists (stubs/server/playlists.tsv).
 */
package com.selnebex.music.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class SpotifyWebApi {
    private static final int[] IMAGE_HEIGHTS = {640, 300, 64};

    private final List<String[]> catalogue = StubServers.table("catalogue.tsv");
    private final List<String[]> playlists = StubServers.table("playlists.tsv");
    /** access token and refresh token -> the account's id */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    SpotifyWebApi(HttpsServer server) throws IOException {
        server.createContext("/v1/", this::v1);
        server.createContext("/images/", this::image);
    }

    String[] track(String id) {
        for (String[] track : catalogue) {
            if (track[0].equals(id)) return track;
        }
        return null;
    }

    private void v1(HttpExchange exchange) throws IOException {
        try {
            answerV1(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void answerV1(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        // Search and track lookups need no Authorization header here, unlike the Spotify Web API,
        // which answers 401 without a valid access token. The type parameter is ignored, and q is
        // matched as a plain lowercase substring of the name and artist rather than with the API's
        // field syntax.
        if (path.equals("/v1/search")) {
            Map<String, String> query = StubServers.form(exchange.getRequestURI().getRawQuery());
            String q = query.getOrDefault("q", "").toLowerCase(Locale.US);
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
            JSONArray items = new JSONArray();
            int matched = 0;
            for (String[] track : catalogue) {
                if ((track[1] + "\n" + track[2]).toLowerCase(Locale.US).contains(q)
                        && matched++ >= offset && items.length() < limit) {
                    items.put(json(track));
                }
            }
            // Only items is returned. The API's paging object also carries total, limit, offset
            // and next, and the API caps limit at 50, which this stub does not.
            StubServers.send(exchange, 200, new JSONObject().put("tracks", new JSONObject().put("items", items)));
        } else if (path.startsWith("/v1/tracks/")) {
            String[] track = track(path.substring("/v1/tracks/".length()));
            StubServers.send(exchange, track == null ? 404 : 200,
                    track == null ? StubServers.error("non existing id") : json(track));
        } else if (path.startsWith("/v1/me")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String user = auth == null ? null : accessTokens.get(auth.replaceFirst("^Bearer ", ""));
            if (user == null) {
                StubServers.send(exchange, 401, StubServers.error("Invalid access token"));
            } else if (path.equals("/v1/me")) {
                StubServers.send(exchange, 200, new JSONObject().put("id", user));
            } else {
                JSONArray items = new JSONArray();
                // Every row of playlists.tsv is listed for any signed-in account, always owned by
                // the caller and with no paging. The API lists only the user's own and followed
                // playlists.
                for (String[] playlist : playlists) {
                    items.put(new JSONObject().put("id", playlist[0]).put("name", playlist[1])
                            .put("owner", new JSONObject().put("id", user)));
                }
                StubServers.send(exchange, 200, new JSONObject().put("items", items));
            }
        } else {
            StubServers.send(exchange, 404, StubServers.error("Not found"));
        }
    }

    private JSONObject json(String[] track) throws JSONException {
        JSONArray images = new JSONArray();
        for (int height : IMAGE_HEIGHTS) {
            images.put(new JSONObject().put("height", height)
                    .put("url", "https://api.spotify.com/images/" + track[0] + "/" + height + ".png"));
        }
        return new JSONObject().put("id", track[0]).put("name", track[1])
                .put("artists", new JSONArray().put(new JSONObject().put("name", track[2])))
                .put("popularity", Integer.parseInt(track[3]))
                .put("explicit", Boolean.parseBoolean(track[4]))
                .put("duration_ms", Integer.parseInt(track[5]))
                .put("album", new JSONObject().put("images", images));
    }

    /** /images/<track id>/<height>.png: a square of the track's own colour. */
    private void image(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length != 4 || track(parts[2]) == null) {
            StubServers.send(exchange, 404, StubServers.error("Not found"));
            return;
        }
        int size = Integer.parseInt(parts[3].replace(".png", ""));
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((parts[2].hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        StubServers.send(exchange, 200, "image/png", png.toByteArray());
    }

    /** /android_swap/swap (form code) and /android_swap/refresh (form refresh_token). */
    void swap(HttpExchange exchange) throws IOException {
        try {
            answerSwap(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void answerSwap(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> form = StubServers.form(StubServers.body(exchange));
        String path = exchange.getRequestURI().getPath();
        String user = null;
        JSONObject answer = new JSONObject();
        if (path.endsWith("/swap") && !form.getOrDefault("code", "").isEmpty()) {
            user = "listener-" + form.get("code");
            String refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, user);
            answer.put("refresh_token", refresh);
        } else if (path.endsWith("/refresh")) {
            user = refreshTokens.get(form.getOrDefault("refresh_token", ""));
        }
        if (user == null) {
            StubServers.send(exchange, 400, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, user);
        StubServers.send(exchange, 200, answer.put("access_token", access));
    }
}
