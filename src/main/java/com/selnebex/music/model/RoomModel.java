/*
 * Describes a room as sent by the server, with its playback config, and converts it from JSON and
 * to and from an Android Parcel. RoomModel(JSONObject) reads a nested "config" object, which
 * Config hands whole to PlaylistModel, so the playlist keys and the two flags sit side by side in
 * one flat object; Config.json() builds that same flat shape. Parcel writing and reading go field
 * by field in one fixed order, with the config and its playlist written inline in the middle of
 * the room's fields.
 */
package com.selnebex.music.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomModel implements Parcelable {
    public final String uuid;
    public final String name, passphrase;
    public final int host;
    public final String currently_playing;
    public final String created_on;
    public final boolean is_open;
    public final double lat, longitude;

    /**
     * Not final, unlike the other fields, so the config can be replaced after construction.
     */
    public Config config;

    public final boolean is_host;

    public RoomModel(String uuid, String name, String password, int host, String currently_playing, String created_on, boolean is_open, double lat, double longitude, Config config, boolean is_host) {
        this.uuid = uuid;
        this.name = name;
        this.passphrase = password;
        this.host = host;
        this.currently_playing = currently_playing;
        this.created_on = created_on;
        this.is_open = is_open;
        this.lat = lat;
        this.longitude = longitude;
        this.config = config;
        this.is_host = is_host;
    }

    /**
     * Every key except "is_host" must be present or a JSONException is thrown; a missing "is_host"
     * reads as false.
     */
    public RoomModel(JSONObject jsonObject) throws JSONException {
        this.uuid = jsonObject.getString("uuid");
        this.name = jsonObject.getString("name");
        this.passphrase = jsonObject.getString("passphrase");
        this.host = jsonObject.getInt("host");
        this.currently_playing = jsonObject.getString("currently_playing");
        this.created_on = jsonObject.getString("created_on");
        this.is_open = jsonObject.getBoolean("is_open");
        this.lat = jsonObject.getDouble("lat");
        // The JSON key for longitude is "long".
        this.longitude = jsonObject.getDouble("long");
        this.config = new Config(jsonObject.getJSONObject("config"));
        this.is_host = jsonObject.has("is_host") && jsonObject.getBoolean("is_host");
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Booleans go out as ints (1 or 0) and the config is written inline rather than as a nested
     * Parcelable, so RoomModel(Parcel) must read the same fields in exactly this order.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(uuid);
        parcel.writeString(name);
        parcel.writeString(passphrase);
        parcel.writeInt(host);
        parcel.writeString(currently_playing);
        parcel.writeString(created_on);
        parcel.writeInt(is_open ? 1 : 0);
        parcel.writeDouble(lat);
        parcel.writeDouble(longitude);
        config.writeToParcel(parcel, i);
        parcel.writeInt(is_host ? 1 : 0);
    }

    public RoomModel(Parcel in) {
        this.uuid = in.readString();
        this.name = in.readString();
        this.passphrase = in.readString();
        this.host = in.readInt();
        this.currently_playing = in.readString();
        this.created_on = in.readString();
        this.is_open = in.readInt() == 1;
        this.lat = in.readDouble();
        this.longitude = in.readDouble();
        // Reads the config and its playlist from the current parcel position, which is where
        // writeToParcel placed them, between the coordinates and is_host.
        this.config = new Config(in);
        this.is_host = in.readInt() == 1;
    }

    public static final Parcelable.Creator<RoomModel> CREATOR = new Creator<RoomModel>() {
        @Override
        public RoomModel createFromParcel(Parcel parcel) {
            return new RoomModel(parcel);
        }

        @Override
        public RoomModel[] newArray(int size) {
            return new RoomModel[size];
        }
    };

    public static class Config {
        public boolean allow_explicit, restrict_guest_songs;

        public PlaylistModel playlist;

        /**
         * Arguments come in name, vendor, user order but are handed to PlaylistModel as user,
         * name, vendor.
         */
        public Config(String playlist_name, String playlist_vendor_str, String playlist_user_id, boolean allow_explicit, boolean restrict_guest_songs) {
            this.playlist = new PlaylistModel(playlist_user_id, playlist_name, playlist_vendor_str);
            this.allow_explicit = allow_explicit;
            this.restrict_guest_songs = restrict_guest_songs;
        }

        /**
         * The playlist keys are read from this same object, so the config JSON must carry them
         * next to "allow_explicit"; "restrict_guest_songs" is optional and defaults to false.
         */
        public Config(JSONObject jsonObject) throws JSONException {
            this.playlist = new PlaylistModel(jsonObject);
            this.allow_explicit = jsonObject.getBoolean("allow_explicit");
            this.restrict_guest_songs = jsonObject.has("restrict_guest_songs") && jsonObject.getBoolean("restrict_guest_songs");
        }

        public void writeToParcel(Parcel parcel, int i) {
            playlist.writeToParcel(parcel, i);
            parcel.writeInt(allow_explicit ? 1 : 0);
            parcel.writeInt(restrict_guest_songs ? 1 : 0);
        }

        /**
         * Mirrors writeToParcel: the playlist strings first, then the two flags as ints where only
         * 1 means true.
         */
        public Config(Parcel in) {
            this.playlist = new PlaylistModel(in);
            this.allow_explicit = in.readInt() == 1;
            this.restrict_guest_songs = in.readInt() == 1;
        }

        public static final Parcelable.Creator<Config> CREATOR = new Creator<Config>() {
            @Override
            public Config createFromParcel(Parcel parcel) {
                return new Config(parcel);
            }

            @Override
            public Config[] newArray(int size) {
                return new Config[size];
            }
        };

        /**
         * Starts from the playlist's own object and adds the flags to it, giving the flat shape
         * Config(JSONObject) expects.
         */
        public JSONObject json() throws JSONException {
            JSONObject jsonObject = playlist.json();
            jsonObject.put("allow_explicit", allow_explicit);
            jsonObject.put("restrict_guest_songs", restrict_guest_songs);
            return jsonObject;
        }
    }
}
