/*
 * Runs one music room screen: it shows the room's song queue, lets users add, vote on and search
 * for songs, and advances playback. Song lists come from the server through updateCurrentSongList,
 * which is called at start, on each socket push, after a next-song call and whenever the search
 * box is emptied. While the search box holds text, updates are skipped and the list shows search
 * results built from Spotify results merged with mServerRoomSongs, the last server list. Hosts and
 * guests get different media player controllers, and only hosts get delete-by-long-press and the
 * settings menu. onCreate acquires a wake lock, opens a socket and registers a connectivity
 * receiver, and onDestroy releases all three.
 */
package com.selnebex.music.room;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.spotify.sdk.android.player.Connectivity;
import com.selnebex.music.Constants;
import com.selnebex.music.R;
import com.selnebex.music.Utility;
import com.selnebex.music.adapter.SongInfoAdapter;
import com.selnebex.music.api.APIHelper;
import com.selnebex.music.main.SpotifyService;
import com.selnebex.music.model.RoomModel;
import com.selnebex.music.view.ClearableEditText;
import com.selnebex.music.view.MediaPlayerView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.security.acl.NotOwnerException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's callback for add and vote taps and as the search box's editor action
 * listener, so both kinds of user input end up in this one class.
 */
public class RoomActivity extends Activity implements SongInfoAdapter.Callback, TextView.OnEditorActionListener {
    private static final String TAG = RoomActivity.class.getSimpleName();
    /**
     * Names the socket event that signals a changed song list; the same name is used to subscribe
     * in onCreate and to unsubscribe in onDestroy.
     */
    private static final String SOCKET_GET_SONGS_EVENT = "test";

    private SongInfoAdapter songAdapter;
    private final List<SongInfo> roomSongs = new ArrayList<>();
    private RoomModel mRoomModel;
    private BroadcastReceiver mNetworkStateReceiver;
    private ClearableEditText etSearch;
    private ListView lvSongs;
    /**
     * Songs currently shown. It is a LinkedHashSet, so insertion order is kept and an element
     * equal to one already present is not added again.
     */
    private LinkedHashSet<SongInfo> mCurrentSongs = new LinkedHashSet<>();
    /**
     * The last song list parsed from the server, kept apart from mCurrentSongs so that search can
     * merge or filter against it after the displayed set has been cleared.
     */
    private List<SongInfo> mServerRoomSongs = new ArrayList<>();
    private Socket mSocket;
    private PowerManager.WakeLock mWakeLock;
    private MediaPlayer mediaPlayerController;

    public static final String INTENT_DATA = "DATA";
    public static final int CHANGE_ROOM_SETTINGS = 1;

    /**
     * Only onTextChanged does work: once the box becomes empty, the server list is reloaded in
     * place of the search results.
     */
    private final TextWatcher etSearchListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (etSearch.getText().toString().isEmpty()) {
                updateCurrentSongList();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Set when a next-song request fails; the connectivity receiver reads it to retry once the
     * network is back, and a successful next-song answer clears it.
     */
    private AtomicBoolean tryPlayingNextSong = new AtomicBoolean(false);
    // Refreshes run side by side, so an answer older than the one shown is dropped.
    private final AtomicInteger mRefreshesAsked = new AtomicInteger();
    /**
     * Read and written only inside getSongs response callbacks; it holds the request number of the
     * list now shown.
     */
    private int mRefreshShown;

    /**
     * Changes the song locally before the server answers, so the list redraws at once, then sends
     * the request. ADD and UPVOTE both send true to APIHelper.vote and only DOWNVOTE sends false.
     * On success the keyboard is hidden and the search box cleared, and clearing it triggers the
     * reload in etSearchListener.
     */
    public void songRequest(final SongInfo songInfo, final SongRequestType requestType) {
        try {
            if (requestType == SongRequestType.ADD) {
                songInfo.setAdded(true);
            } else {
                songInfo.vote(requestType == SongRequestType.UPVOTE);
            }

            songAdapter.notifyDataSetChanged();
            APIHelper.vote(this, requestType != SongRequestType.DOWNVOTE,
                    mRoomModel.uuid, songInfo.songID, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject jsonObject) {
                    Log.d(TAG + " songRequest.onResponse." + String.valueOf(requestType), jsonObject.toString());
                    Utility.hideKeyboard(RoomActivity.this, getCurrentFocus());
                    etSearch.setText("");
                    etSearch.clearFocus();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    String errorMessage = "Server response error";

                    Utility.showDialog(RoomActivity.this, "Error " + String.valueOf(requestType), errorMessage, "OK");

                    Crashlytics.log(Constants.Priority.SEV_1, TAG + "songRequest:" + String.valueOf(requestType), Utility.VolleyErrorString(volleyError));
                    Log.e(TAG, "Don't have permission to " +
                            Utility.VolleyErrorString(volleyError) + " song. Not longed. " + errorMessage);
                }
            });
        } catch (NotOwnerException e) {
            Crashlytics.logException(e);
            Log.e(TAG, "Don't have permission to " + requestType + " song. Not longed.");
            Utility.showDialog(this, requestType + " Error", "Don't have authorization.", "OK");
            e.printStackTrace();
        }
    }

    @Override
    public void add(SongInfo songInfo) {
        songRequest(songInfo, SongRequestType.ADD);
    }

    @Override
    public void upvote(SongInfo songInfo) {
        songRequest(songInfo, SongRequestType.UPVOTE);
    }

    @Override
    public void downvote(SongInfo songInfo) {
        songRequest(songInfo, SongRequestType.DOWNVOTE);
    }

    public enum SongRequestType {
        ADD, UPVOTE, DOWNVOTE
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayerController.onDestroy();
        if (mSocket != null) {
            mSocket.off(SOCKET_GET_SONGS_EVENT);
            mSocket.disconnect();
        }
        mWakeLock.release();
        unregisterReceiver(mNetworkStateReceiver);
    }

    /**
     * Acts only while the search box has focus, so it is cheap to call on every list touch.
     */
    private void hideSearch() {
        if (etSearch.hasFocus()) {
            etSearch.clearFocus();
            Utility.hideKeyboard(RoomActivity.this, etSearch);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        // Keep the CPU running while in the room
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "My Tag");

        // Acquired with no timeout, so it stays held until onDestroy releases it.
        mWakeLock.acquire();

        final MediaPlayerView mpv = findViewById(R.id.mpvPlayer);
        mpv.playNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled for 1000 ms after a tap, so a quick double tap sends one
                // next-song request, not two.
                mpv.playNext.setEnabled(false);
                nextSong();
                mpv.playNext.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mpv.playNext.setEnabled(true);
                    }
                }, 1000);
            }
        });

        // The starting intent must carry extras holding a RoomModel under INTENT_DATA. Without
        // extras, getExtras returns null and this line throws.
        mRoomModel = getIntent().getExtras().getParcelable(INTENT_DATA);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(mRoomModel.name);
        }

        songAdapter = new SongInfoAdapter(this, this);
        lvSongs = findViewById(R.id.lvSongs);
        lvSongs.setAdapter(songAdapter);
        lvSongs.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideSearch();
                // Returning false lets the list still scroll and handle taps after the search is
                // hidden.
                return false;
            }
        });

        Crashlytics.setString("room_uuid", mRoomModel.uuid);
        Crashlytics.setBool("is_host", mRoomModel.is_host);

        // The host controller and the long-press delete are set only for hosts. Guests get the
        // guest controller, and their long-press listener is cleared.
        if (mRoomModel.is_host) {
            mediaPlayerController = new HostMediaPlayerController(this, mpv);

            lvSongs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    final SongInfo si = songAdapter.getItem(position);

                    // Only songs marked as added can be deleted. The listener returns false in
                    // every case, so the press is never consumed.
                    if(si != null && si.isAdded()){
                        Utility.showDialog(RoomActivity.this, "Delete", String.format(Locale.US, "Are you sure you want to delete %s?", si.song),
                                "Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            APIHelper.deleteSong(RoomActivity.this, si.uuid, mRoomModel.uuid, new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    // The song is removed from the adapter only after
                                                    // the server confirms. A failure shows a toast and
                                                    // leaves the list as it was.
                                                    songAdapter.remove(si);
                                                    songAdapter.notifyDataSetChanged();
                                                    Toast.makeText(RoomActivity.this, "Successfully deleted song!", Toast.LENGTH_SHORT).show();
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    Crashlytics.logException(error);
                                                    Log.e(TAG, "Failed to delete song because of server. " + error.toString());
                                                    Toast.makeText(RoomActivity.this, "Failed to delete song", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        } catch (NotOwnerException e) {
                                            Log.e(TAG, "Failed to delete song because of permission. " + e.toString());
                                            Toast.makeText(RoomActivity.this, "Failed to delete song", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                },
                                "No",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, 0
                        );
                    }
                    return false;
                }
            });
        } else {
            mediaPlayerController = new GuestMediaPlayerController(this, mpv);
            lvSongs.setOnItemLongClickListener(null);
        }

        // Starts with an empty list so the view has data before the first server answer arrives.
        songAdapter.setData(new HashSet<SongInfo>());
        songAdapter.notifyDataSetChanged();

        etSearch = findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(etSearchListener);
        etSearch.setShowClearEvenIfNotFocused(true);
        etSearch.setOnEditorActionListener(this);
        etSearch.setListener(new ClearableEditText.Listener() {
            @Override
            public void didClearText() {
                hideSearch();
            }
        });

        // The socket URL is the format string filled with the room uuid. A URISyntaxException is
        // logged, mSocket stays null, and the app then gets no live updates.
        String socketURL = String.format(Constants.URL.SOCKET_GET_SONGS, mRoomModel.uuid);
        Log.d(TAG, "Connecting to socket: " + socketURL);
        try {
            mSocket = IO.socket(socketURL);
            mSocket.on(SOCKET_GET_SONGS_EVENT, new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    Log.d(TAG, "Received Socket update");
                    // Every push triggers a full refresh; refreshes can overlap, which the request
                    // counter in updateCurrentSongList handles.
                    updateCurrentSongList();
                }
            });
            mSocket.connect();
        } catch (URISyntaxException e) {
            Log.e(TAG, "Could not crete socket " + e.toString());
            Crashlytics.log(Constants.Priority.SEV_1, TAG + "socketConnect:URISyntaxException", e.toString());
        }

        // Loads the initial list directly, so the screen does not have to wait for the first
        // socket push.
        updateCurrentSongList();
        mNetworkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Connectivity connectivity = Utility.getNetworkConnectivity(context);
                // Only a change to a connected state retries, and only if an earlier next-song
                // call failed. Becoming offline only logs.
                if (connectivity != Connectivity.OFFLINE) {
                    // We just got connection back and tried to play a song while we were offline
                    Log.d(TAG, "Just got connection back: tryingToPlayNextSong?" + String.valueOf(tryPlayingNextSong));
                    if (tryPlayingNextSong.get()) {
                        nextSong();
                    }
                } else {
                    Log.d(TAG, "Connectivity change");
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateReceiver, intentFilter);
    }

    /**
     * Clears the search box first, because updateCurrentSongList returns without fetching while
     * the box has text. A failed request or a NotOwnerException sets tryPlayingNextSong, so the
     * connectivity receiver calls this again once the network returns.
     */
    public void nextSong() {
        try {
            etSearch.setText("");
            APIHelper.nextSong(this, mRoomModel.uuid,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            updateCurrentSongList();
                            tryPlayingNextSong.set(false);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Crashlytics.logException(error);
                            Log.e(TAG, "VolleyError when calling next song " + Utility.VolleyErrorString(error));
                            tryPlayingNextSong.set(true);
                        }
                    });
        } catch (NotOwnerException e) {
            Log.e(TAG, "Not owner exception when calling next song");
            tryPlayingNextSong.set(true);
            e.printStackTrace();
        }
    }

    /**
     * Fetches the room's songs only when the search box is empty, so pushes arriving during a
     * search do not replace the results. Each request takes a number from mRefreshesAsked. An
     * answer is applied only if its number is not below mRefreshShown: if requests 1 and 2 are
     * sent and 2 answers first, mRefreshShown becomes 2 and the later answer for 1 is dropped.
     */
    private void updateCurrentSongList() {
        if (etSearch.getText().toString().isEmpty()) {
            final int refresh = mRefreshesAsked.incrementAndGet();
            try {
                APIHelper.getSongs(this, mRoomModel.uuid, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                if (refresh < mRefreshShown) {
                                    return;
                                }
                                mRefreshShown = refresh;
                                Log.d(TAG, "Successfully received current songs");
                                SongInfo currentSongInfo = null;
                                try {
                                    // getString returns the text "null" when the field holds JSON
                                    // null, so a room with nothing playing reaches
                                    // updateCurrentSong with currentSongInfo still null.
                                    if (!jsonObject.getString("currentSong").equals("null")) {
                                        JSONObject current = jsonObject.getJSONObject("currentSong");
                                        currentSongInfo = new SongInfo(current, true);
                                    }
                                    mediaPlayerController.updateCurrentSong(currentSongInfo);

                                    JSONArray songs = jsonObject.getJSONArray("songs");

                                    // Both lists are rebuilt from the same parsed objects, so
                                    // later searches merge against the exact instances shown here.
                                    // On a JSONException the error is logged and the adapter is
                                    // not given new data.
                                    mCurrentSongs.clear();

                                    mServerRoomSongs.clear();
                                    int len = songs.length();
                                    for (int i = 0; i < len; ++i) {
                                        SongInfo songInfo = new SongInfo(songs.getJSONObject(i), true);
                                        mCurrentSongs.add(songInfo);
                                        mServerRoomSongs.add(songInfo);
                                    }
                                    songAdapter.setData(mCurrentSongs);
                                    songAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    Crashlytics.log(Constants.Priority.SEV_2, TAG + "updateCurrentSongList:JSONException", e.toString());
                                    Log.e(TAG, "Error parsing JSON from get songs response");
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Crashlytics.log(Constants.Priority.SEV_2, TAG + "updateCurrentSongList", Utility.VolleyErrorString(volleyError));
                                Log.e(TAG, "VolleyError when updating song " + Utility.VolleyErrorString(volleyError));
                            }
                        }
                );
            } catch (NotOwnerException e) {
                Log.e(TAG, "Update Songs failed " + e.toString());
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (etSearch.getText().toString().isEmpty()) {
                Utility.showDialog(RoomActivity.this, "Search Song", "Enter a song/artist name", "Ok");
            } else if (mRoomModel.is_host || !mRoomModel.config.restrict_guest_songs) {
                final String query = etSearch.getText().toString().toLowerCase(Locale.US);
                // Cleared before searching because results arrive in pieces and each piece is
                // appended to this set.
                mCurrentSongs.clear();

                SpotifyService.searchSpotify(RoomActivity.this, etSearch.getText().toString(),
                        mRoomModel.config.allow_explicit,
                        new SpotifyService.ContinuousCallback<SongInfo>() {
                    @Override
                    public synchronized void success(Set<SongInfo> responses, int start) {
                        List<SongInfo> fragment = new ArrayList<>(responses).subList(start, responses.size());
                        for (SongInfo song : mServerRoomSongs) {
                            int index = fragment.indexOf(song);
                            if (index != -1) {
                                fragment.remove(index);
                                fragment.add(index, song);
                            } else if (song.matches(query, true)) {
                                fragment.add(0, song);
                            }
                        }
                        mCurrentSongs.addAll(fragment);
                        songAdapter.setData(mCurrentSongs);
                        songAdapter.notifyDataSetChanged();

                        // Scrolls to the top because matching room songs are inserted at the front
                        // of each piece.
                        lvSongs.smoothScrollToPosition(0);
                        hideSearch();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Crashlytics.log(Constants.Priority.SEV_2, TAG + "onEditorAction", error.toString());
                        Utility.showDialog(RoomActivity.this, "Spotify Search Error", "Error while searching for song", "Ok");
                    }
                });
            } else {
                // Guests in a room with restricted guest songs may only search the songs the
                // server already listed, matched case-insensitively against the lower-cased query.
                String query = etSearch.getText().toString().toLowerCase(Locale.US);
                mCurrentSongs.clear();
                for(SongInfo song : mServerRoomSongs) {
                    if (song.matches(query, true)) {
                        mCurrentSongs.add(song);
                    }
                }

                songAdapter.setData(mCurrentSongs);
                songAdapter.notifyDataSetChanged();
                lvSongs.smoothScrollToPosition(0);
                hideSearch();
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        final DialogInterface.OnClickListener dontExit = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener exit = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RoomActivity.super.onBackPressed();
            }
        };
        Utility.showDialog(RoomActivity.this, "Exit Room",
                "Are you sure you want to exit this room?", "Yes",
                exit, "No", dontExit, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mRoomModel != null) {
            if (mRoomModel.is_host) {
                // Inflate the menu; this adds items to the action bar if it is present.
                getMenuInflater().inflate(R.menu.menu_room, menu);
                return true;
            }
        } else {
            Log.e(TAG, "mRoomModel is null when calling onCreateOptionsMenu");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens the room settings dialog with the current room model. Other items go to the
        // default handling.
        if (id == R.id.menu_settings) {
            RoomSettingsDialogFragment room_settings =
                    RoomSettingsDialogFragment.newInstance(mRoomModel);
            room_settings.show(getFragmentManager(), RoomSettingsDialogFragment.TAG);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Implemented by the host and guest controllers chosen in onCreate. updateCurrentSong gets
     * null when the server reports no current song, and onDestroy is called from the activity's
     * onDestroy.
     */
    public interface MediaPlayer {
        void updateCurrentSong(SongInfo currentSongInfo);

        void onDestroy();
    }
}
