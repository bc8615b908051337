package com.selnebex.music.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.selnebex.music.model.PlaylistModel;

import java.util.List;

/**
 * Spinner rows for playlists; each row shows the playlist's name.
 */
public class PlaylistSpinnerAdapter extends ArrayAdapter<PlaylistModel> {

    public PlaylistSpinnerAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Replaces every item with the given list.
     */
    public void setData(List<PlaylistModel> data) {
        clear();
        addAll(data);
    }
}
