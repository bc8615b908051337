/*
 * Lets a user join an existing room by passphrase. The button or the keyboard Go action calls
 * joinRoom, which sends the passphrase and GPS position to the server. The reply becomes
 * mRoomModel. A guest goes straight to RoomActivity, while a host must first have a Spotify login,
 * refreshed or obtained as on the create screen. When a fresh login is needed, onActivityResult
 * receives its outcome and calls goToRoom, which reads the stored mRoomModel.
 */
package com.selnebex.music.main;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.selnebex.music.Constants;
import com.selnebex.music.R;
import com.selnebex.music.TrackGPS;
import com.selnebex.music.Utility;
import com.selnebex.music.api.APIHelper;
import com.selnebex.music.model.RoomModel;
import com.selnebex.music.room.RoomActivity;

import java.security.acl.NotOwnerException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as click listener for the join button and as editor action listener for the
 * passphrase field.
 */
public class JoinRoomFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    public static final String TAG = JoinRoomFragment.class.getSimpleName();
    private EditText etJoinRoomPassphrase;

    private Button bJoinRoom;

    /**
     * Kept in a field rather than a local because goToRoom may run later, from onActivityResult or
     * the refresh callback, and needs the model from the last parsed reply; it is null until a
     * reply parses.
     */
    public RoomModel mRoomModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_join_room, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etJoinRoomPassphrase = view.findViewById(R.id.etJoinRoomPassphrase);
        etJoinRoomPassphrase.setOnEditorActionListener(this);

        bJoinRoom = view.findViewById(R.id.bJoinRoom);
        bJoinRoom.setOnClickListener(this);
    }

    /**
     * Only an empty passphrase is rejected locally; anything else goes to the server. Location is
     * handled as in createRoom: an alert when it is off, but the request is sent at once.
     */
    public void joinRoom() {
        String passphrase = etJoinRoomPassphrase.getText().toString();

        if (passphrase.isEmpty()) {
            Log.d(TAG, "Passphrase must be filled");
            Utility.showDialog(getActivity(), "Error Joining", "Passphrase cannot be empty", "Okay");
        } else {
            TrackGPS gps = new TrackGPS(getActivity());
            if (!gps.canGetLocation())
                gps.showSettingsAlert();
            try {
                APIHelper.joinRoom(getActivity(), passphrase,
                        gps.getLatitude(), gps.getLongitude(),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    mRoomModel = new RoomModel(response);
                                    // Only hosts need Spotify; is_host comes from the server
                                    // reply, and guests skip straight to goToRoom.
                                    if (mRoomModel.is_host) {
                                        SpotifyService.LOGIN_STATUS status = SpotifyService.IsSpotifyLoggedIn(getActivity());

                                        switch (status) {
                                            case NOT_LOGGED_IN:
                                                // No navigation here; goToRoom runs from
                                                // onActivityResult once SpotifyService accepts the
                                                // login result.
                                                SpotifyService.LoginSpotify(getActivity());
                                                break;
                                            case LOGGED_IN:
                                                goToRoom();
                                                break;
                                            case EXPIRED:
                                                // Blocks the screen with a non-cancelable dialog
                                                // while the token refresh runs; both callbacks
                                                // dismiss it.
                                                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                                progressDialog.setTitle("Logging In...");
                                                progressDialog.setMessage("Trying to login to Spotify...");
                                                progressDialog.setCancelable(false);
                                                progressDialog.show(); //progress bar

                                                SpotifyService.Refresh(getActivity(), new SpotifyService.SpotifyServiceCallback() {
                                                    @Override
                                                    public void success() {
                                                        progressDialog.dismiss();
                                                        goToRoom();
                                                    }
                                                    @Override
                                                    public void failure() {
                                                        Log.e(TAG, "Could not refresh token");
                                                        // On refresh failure the host is logged out and
                                                        // stays on this screen, while mRoomModel keeps the
                                                        // reply so a later successful login result can still
                                                        // open the room.
                                                        SpotifyService.Logout(getActivity());
                                                        progressDialog.dismiss();
                                                        Utility.showDialog(getActivity(), "Error", "Could not successfully log in to Spotify. Please try again.", "Okay");
                                                    }
                                                });
                                                break;
                                        }
                                    } else {
                                        goToRoom();
                                    }

                                } catch (JSONException e) {
                                    // If RoomModel construction throws, mRoomModel keeps its
                                    // earlier value and nothing opens.
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                String errMsg = "Cannot connect to this room";
                                // The dialog shows this fixed text before the body is parsed, so
                                // the server's msg field, when present, only reaches the log line
                                // below.
                                Utility.showDialog(getActivity(), "Error", errMsg, "Okay");
                                Crashlytics.logException(error);

                                final String respString = Utility.VolleyErrorString(error);
                                try {
                                    // An empty body skips parsing, and a body that is not JSON or
                                    // lacks msg leaves the generic text. For example, a body
                                    // {"msg":"Room full"} logs "JoinRoom:Room full" followed by
                                    // the Volley error.
                                    if (!respString.isEmpty())
                                        errMsg = new JSONObject(respString).getString("msg");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Log.e(TAG, String.format("%s:%s %s", "JoinRoom", errMsg, error.toString()));
                            }
                        });
            } catch (NotOwnerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bJoinRoom:
                joinRoom();
                // The keyboard is hidden after joinRoom has already sent the request, whereas the
                // create screen hides it first.
                Utility.hideKeyboard(getActivity(), getActivity().getCurrentFocus());
                break;
        }
    }

    /**
     * Reads mRoomModel, so it may only run after a reply has been parsed. is_host is recorded as
     * the Answers login method, "true" or "false".
     */
    private void goToRoom() {
        Answers.getInstance().logLogin(new LoginEvent().putMethod(String.valueOf(mRoomModel.is_host)));
        Intent intent = new Intent(getActivity(), RoomActivity.class);
        intent.putExtra("DATA", mRoomModel);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success the stored mRoomModel is opened; on failure only a SEV_2 Crashlytics log is
        // written.
        SpotifyService.SpotifyActivityResult(getActivity(), requestCode, resultCode, data, new SpotifyService.SpotifyServiceCallback() {
            @Override
            public void success() {
                goToRoom();
            }

            @Override
            public void failure() {
                Crashlytics.log(Constants.Priority.SEV_2, TAG, "SpotifyActivityResult.failure()");
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            joinRoom();
            Utility.hideKeyboard(getActivity(), getActivity().getCurrentFocus());
        }
        // Returns false even after handling Go, so the system's default Go handling still runs.
        return false;
    }
}
