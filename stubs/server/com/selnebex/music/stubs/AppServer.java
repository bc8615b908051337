/*
 * Stand-in for the app's own server (https://www.api-host.example:7772/api and the socket.io
 * server on http://www.api-host.example:7771), which can't be had here. It keeps devices, tokens,
 * rooms, their queues and votes in memory, and tells a room's socket.io clients of every change
 * to its songs with the event "test".
 */
package com.selnebex.music.stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppServer {
    private static class Device {
        final int id;
        final String token = UUID.randomUUID().toString();

        Device(int id) {
            this.id = id;
        }
    }

    private static class Song {
        final String uuid = UUID.randomUUID().toString();
        final String[] track;
        final Map<Integer, Integer> votes = new HashMap<>();

        Song(String[] track) {
            this.track = track;
        }

        int total() {
            return votes.values().stream().mapToInt(Integer::intValue).sum();
        }

        JSONObject json(Device caller) throws JSONException {
            return new JSONObject().put("uuid", uuid).put("vendor_str", track[0]).put("name", track[1])
                    .put("artist", track[2]).put("duration_ms", Integer.parseInt(track[5]))
                    .put("votes", total()).put("vote", votes.getOrDefault(caller.id, 0));
        }
    }

    private static class Room {
        final String uuid = UUID.randomUUID().toString();
        final String created = Instant.now().toString();
        JSONObject request, config;
        Device host;
        Song current;
        final List<Song> queue = new ArrayList<>();
    }

    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Device> tokens = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final SpotifyWebApi spotify;
    private final SocketIOServer socket;

    AppServer(HttpsServer server, SpotifyWebApi spotify) {
        this.spotify = spotify;
        server.createContext("/api/", this::api);
        server.createContext("/android_swap/", spotify::swap);
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(7771);
        config.getSocketConfig().setReuseAddress(true);
        socket = new SocketIOServer(config);
        socket.addConnectListener(client -> {
            String room = client.getHandshakeData().getSingleUrlParam("room");
            if (room != null) client.joinRoom(room);
        });
        socket.start();
    }

    private void api(HttpExchange exchange) throws IOException {
        String body = StubServers.body(exchange);
        int status = 200;
        Object answer;
        try {
            synchronized (this) {
                answer = handle(exchange, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            }
        } catch (Failure failure) {
            status = failure.status;
            answer = StubServers.error(failure.getMessage());
        } catch (JSONException e) {
            status = 400;
            answer = StubServers.error(e.getMessage());
        }
        StubServers.send(exchange, status, answer);
    }

    private static class Failure extends Exception {
        final int status;

        Failure(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private Object handle(HttpExchange exchange, JSONObject in) throws Failure, JSONException {
        String path = exchange.getRequestURI().getPath().substring("/api".length());
        String method = exchange.getRequestMethod();
        if (path.equals("/register/")) {
            String imei = in.optString("IMEI");
            if (imei.isEmpty() || devices.containsKey(imei)) throw new Failure(400, "Exists");
            devices.put(imei, new Device(devices.size() + 1));
            return JSONObject.quote("Registered");
        }
        if (path.equals("/token-auth/")) {
            Device device = devices.get(in.optString("username"));
            if (device == null || !in.optString("username").equals(in.optString("password"))) {
                throw new Failure(400, "Unable to log in with provided credentials.");
            }
            tokens.put(device.token, device);
            return new JSONObject().put("token", device.token);
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Device caller = auth == null ? null : tokens.get(auth.replaceFirst("^Token ", ""));
        if (caller == null) throw new Failure(401, "Invalid token.");

        if (path.equals("/createroom/")) {
            for (Room other : rooms.values()) {
                if (other.request.getString("name").equals(in.getString("name"))
                        || other.request.getString("passphrase").equals(in.getString("passphrase"))) {
                    throw new Failure(400, "A room with this name or passphrase exists");
                }
            }
            Room room = new Room();
            room.request = in;
            room.host = caller;
            room.config = new JSONObject().put("playlist_name", JSONObject.NULL)
                    .put("playlist_vendor_str", JSONObject.NULL).put("playlist_user_id", JSONObject.NULL)
                    .put("allow_explicit", false).put("restrict_guest_songs", false);
            rooms.put(room.uuid, room);
            return json(room, caller);
        }
        if (path.equals("/joinroom/")) {
            for (Room room : rooms.values()) {
                if (room.request.getString("passphrase").equals(in.getString("passphrase"))) {
                    return json(room, caller);
                }
            }
            throw new Failure(404, "No room with this passphrase");
        }
        if (path.startsWith("/getsongs/")) {
            Room room = room(path.substring("/getsongs/".length()));
            JSONArray songs = new JSONArray();
            for (Song song : room.queue) songs.put(song.json(caller));
            return new JSONObject().put("currentSong", room.current == null ? JSONObject.NULL : room.current.json(caller))
                    .put("songs", songs);
        }
        Room room = room(in.getString("room"));
        if (path.equals("/vote/")) {
            int vote = in.getBoolean("upvote") ? 1 : -1;
            Song song = find(room, in.getString("vendor_str"), false);
            if (song == null) {
                if (room.config.getBoolean("restrict_guest_songs") && caller != room.host) {
                    throw new Failure(403, "Only the host may add songs to this room");
                }
                String[] track = spotify.track(in.getString("vendor_str"));
                if (track == null) throw new Failure(404, "No such track");
                song = new Song(track);
                song.votes.put(caller.id, vote);
                // A room with nothing playing starts playing the first song added.
                if (room.current == null) {
                    room.current = song;
                } else {
                    room.queue.add(song);
                }
            } else if (song.votes.getOrDefault(caller.id, 0) == vote) {
                song.votes.remove(caller.id);
            } else {
                song.votes.put(caller.id, vote);
            }
            return changed(room, song.json(caller));
        }
        if (caller != room.host) throw new Failure(403, "Only the host may do this");
        if (path.equals("/host/") && method.equals("POST")) {
            room.current = room.queue.isEmpty() ? null : room.queue.remove(0);
            return changed(room, new JSONObject().put("currentSong",
                    room.current == null ? JSONObject.NULL : room.current.json(caller)));
        }
        if (path.equals("/host/") && method.equals("PUT")) {
            Song song = find(room, in.getString("song"), true);
            if (song == null) throw new Failure(404, "No such song in this room");
            room.queue.remove(song);
            return changed(room, new JSONObject().put("deleted", song.uuid));
        }
        if (path.equals("/update-config/")) {
            room.config = in.getJSONObject("config");
            return json(room, caller);
        }
        throw new Failure(404, "Not found");
    }

    private Room room(String uuid) throws Failure {
        Room room = rooms.get(uuid);
        if (room == null) throw new Failure(404, "No such room");
        return room;
    }

    private Song find(Room room, String key, boolean byUuid) {
        for (Song song : room.queue) {
            if ((byUuid ? song.uuid : song.track[0]).equals(key)) return song;
        }
        return null;
    }

    /** Keeps the queue most votes first (earlier songs first on a tie) and tells the room. */
    private JSONObject changed(Room room, JSONObject answer) {
        room.queue.sort(Comparator.comparingInt(song -> -song.total()));
        socket.getRoomOperations(room.uuid).sendEvent("test", room.uuid);
        return answer;
    }

    private JSONObject json(Room room, Device caller) throws JSONException {
        return new JSONObject().put("uuid", room.uuid).put("name", room.request.getString("name"))
                .put("passphrase", room.request.getString("passphrase")).put("host", room.host.id)
                .put("currently_playing", room.current == null ? "" : room.current.track[0])
                .put("created_on", room.created).put("is_open", true)
                .put("lat", room.request.optDouble("lat", 0)).put("long", room.request.optDouble("long", 0))
                .put("config", room.config).put("is_host", caller == room.host);
    }
}
