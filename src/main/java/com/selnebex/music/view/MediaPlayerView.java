/*
 * Compound view that inflates the media player layout into itself and exposes the child views as
 * public fields, so callers can fill them and attach listeners. updateProgress resizes the
 * progress bar.
 */
package com.selnebex.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnebex.music.R;

public class MediaPlayerView extends LinearLayout {
    public TextView songName;
    public TextView artistName;
    public TextView voteCount;
    public ImageView ivAlbumArt;
    public ImageView playPause;
    public ImageView playNext;
    public View progressBar;

    public MediaPlayerView(Context context) {
        this(context, null);
    }

    public MediaPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every shorter constructor funnels here, so the layout is inflated once per instance however
     * the view is created. The four-argument LinearLayout constructor needs API level 21 or newer.
     */
    public MediaPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout's children are added under this LinearLayout and the
        // returned view is this view itself, so the lookups below search the inflated children.
        View view = inflater.inflate(R.layout.view_mediaplayer, this, true);

        songName = view.findViewById(R.id.tvSongName);
        artistName = view.findViewById(R.id.tvArtistName);
        voteCount = view.findViewById(R.id.tvVoteCount);
        ivAlbumArt = view.findViewById(R.id.ivAlbumArt);
        playPause = view.findViewById(R.id.ivPlayPause);
        playNext = view.findViewById(R.id.ivNext);
        progressBar = view.findViewById(R.id.progressBar);
        // A TextView runs marquee scrolling only while selected, so this lets a long song name
        // scroll if the layout enables marquee ellipsizing.
        songName.setSelected(true);
    }

    public void updateProgress(float percent) {
        // Progress is drawn as the layout weight of a zero-width bar, so percent is a share of the
        // space split with weighted siblings. With weights summing to 1, 0.4 fills 40 percent of
        // the row.
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, percent));
        progressBar.invalidate();
    }
}
