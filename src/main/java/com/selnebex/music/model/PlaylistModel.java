/*
 * Holds a playlist's owner id, display name and vendor string, and moves it between the server's
 * JSON fields, an Android Parcel and direct construction. JSON parsing turns JSON nulls into
 * fallbacks, json() undoes the name fallback, and equality and hashing rest on vendor_str alone.
 */
package com.selnebex.music.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistModel {
    public String owner_id;
    public String name;
    public String vendor_str;

    public static final Parcelable.Creator<PlaylistModel> CREATOR
            = new Parcelable.Creator<PlaylistModel>() {
        @Override
        public PlaylistModel createFromParcel(Parcel in) {
            return new PlaylistModel(in);
        }

        @Override
        public PlaylistModel[] newArray(int size) {
            return new PlaylistModel[size];
        }
    };

    public PlaylistModel(String owner_id, String playlist_name, String playlist_vendor_str) {
        this.owner_id = owner_id;
        this.name = playlist_name;
        this.vendor_str = playlist_vendor_str;
    }

    public String toString() {
        return name;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(owner_id);
        parcel.writeString(name);
        parcel.writeString(vendor_str);
    }

    /**
     * Each key must exist or getString throws JSONException; a JSON null comes back as the text
     * "null", so owner and vendor fall back to an empty string and the name to "Default".
     */
    public PlaylistModel(JSONObject jsonObject) throws JSONException {
        this.owner_id = jsonObject.getString("playlist_user_id");
        if(owner_id.equals("null")) {
            owner_id = "";
        }
        this.name = jsonObject.getString("playlist_name");
        if (name.equals("null")) {
            name = "Default";
        }
        this.vendor_str = jsonObject.getString("playlist_vendor_str");
        if (vendor_str.equals("null")) {
            vendor_str = "";
        }
    }

    /**
     * Reads the three strings in the same order writeToParcel writes them; changing the order on
     * either side scrambles the fields.
     */
    public PlaylistModel(Parcel in) {
        this.owner_id = in.readString();
        this.name = in.readString();
        this.vendor_str = in.readString();
    }

    public JSONObject json() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("playlist_vendor_str", vendor_str);
        jsonObject.put("playlist_user_id", owner_id);
        // Reverses the parsing fallback, so a playlist parsed with a null name is sent back with
        // an empty one; a playlist actually named "Default" is sent as empty too.
        jsonObject.put("playlist_name", name.equals("Default") ? "" : name);
        return jsonObject;
    }

    /**
     * Playlists with the same vendor_str are equal whatever their owner or name, and hashCode uses
     * the same field so hash-based collections agree with equals.
     */
    public boolean equals(Object obj) {
        return (obj instanceof PlaylistModel) && ((PlaylistModel) obj).vendor_str.equals(vendor_str);
    }

    public int hashCode() {
        return vendor_str.hashCode();
    }
}
