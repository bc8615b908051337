/*
 * Binds SongInfo entries to list rows that show song and artist plus either an add control or vote
 * controls, chosen per entry by isAdded(). The adapter never changes an entry itself: each tap is
 * forwarded to the Callback given at construction, together with that row's SongInfo, and the
 * owner must call setData again to show the new state. getView inflates a new row or reuses a
 * recycled one, and rebinds every field on each call.
 */
package com.selnebex.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnebex.music.R;
import com.selnebex.music.room.SongInfo;

import java.util.Set;

public class SongInfoAdapter extends ArrayAdapter<SongInfo> {

    /**
     * Row layout, used both for the superclass constructor and for inflating new rows in getView.
     */
    private static final int resource = R.layout.cell_songinfo;

    private final Context mContext;

    private final LayoutInflater mInflater;

    private final Callback mCallback;

    public SongInfoAdapter(Context context, Callback callback) {
        super(context, resource);
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallback = callback;
    }

    /**
     * Replaces all rows with the set's contents, in the set's iteration order. A null set just
     * leaves the adapter empty.
     */
    public void setData(Set<SongInfo> data) {
        clear();
        if(data != null) {
            for(SongInfo appEntry : data) {
                add(appEntry);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id stays with a slot, not with a SongInfo, when setData
        // reorders or replaces entries.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Recycled rows keep the visibility and listeners of whatever entry they last showed, so
        // both branches below reset them.
        if (convertView == null) {
            view = mInflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        final SongInfo songInfo = getItem(position);

        TextView tvSongName = view.findViewById(R.id.tvSongName);
        tvSongName.setText(songInfo.song);

        TextView tvArtistName = view.findViewById(R.id.tvArtistName);
        tvArtistName.setText(songInfo.artist);

        if(songInfo.isAdded()) {
            view.findViewById(R.id.rlAddContainer).setVisibility(View.GONE);
            view.findViewById(R.id.rlVoteContainer).setVisibility(View.VISIBLE);

            TextView tvVoteCount = view.findViewById(R.id.tvVoteCount);
            tvVoteCount.setText(String.valueOf(songInfo.getVotes()));

            final ImageView ivUp = view.findViewById(R.id.ivUp);
            // A vote of 1 highlights up and -1 highlights down; any other value, such as 0, leaves
            // both unselected.
            ivUp.setSelected(songInfo.getVote() == 1);
            ivUp.setImageResource(R.drawable.upvote);

            ivUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallback.upvote(songInfo);
                }
            });
            final ImageView ivDown = view.findViewById(R.id.ivDown);
            ivDown.setSelected(songInfo.getVote() == -1);
            ivDown.setImageResource(R.drawable.downvote);
            ivDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallback.downvote(songInfo);
                }
            });
            view.findViewById(R.id.rlVoteContainer).setOnClickListener(null);
        } else {
            view.findViewById(R.id.rlAddContainer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.rlVoteContainer).setVisibility(View.GONE);

            view.findViewById(R.id.ivUp).setOnClickListener(null);
            view.findViewById(R.id.ivDown).setOnClickListener(null);
            view.findViewById(R.id.rlVoteContainer).setOnClickListener(null);
            view.findViewById(R.id.rlAddContainer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallback.add(songInfo);
                }
            });
        }

        return view;
    }

    public interface Callback {
        void upvote(SongInfo songInfo);
        void downvote(SongInfo songInfo);
        void add(SongInfo songInfo);
    }

}
