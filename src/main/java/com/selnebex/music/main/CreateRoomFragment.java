/*
 * Lets a user create a room from a name and a password field. createRoomPrep first checks the
 * Spotify login state. Then createRoom sends the name, password and GPS position to the server. A
 * missing login starts the Spotify login, and its outcome arrives in onActivityResult, which calls
 * createRoom. An expired login is refreshed behind a non-cancelable progress dialog first. On a
 * parsed server reply the passphrase is shown in a dialog, and confirming it opens RoomActivity
 * with the RoomModel under the "DATA" extra.
 */
package com.selnebex.music.main;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.selnebex.music.Constants;
import com.selnebex.music.R;
import com.selnebex.music.TrackGPS;
import com.selnebex.music.Utility;
import com.selnebex.music.api.APIHelper;
import com.selnebex.music.model.RoomModel;
import com.selnebex.music.room.RoomActivity;

import java.security.acl.NotOwnerException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener; only the create button is routed through onClick.
 */
public class CreateRoomFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = CreateRoomFragment.class.getSimpleName();

    /**
     * These views are bound in onViewCreated and are null before it, so createRoom and the
     * listeners depend on the view having been created.
     */
    private EditText etCreateRoom;
    private EditText etPassword;

    private Button bCreateRoom;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_create_room, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etCreateRoom = view.findViewById(R.id.etCreateRoom);
        etPassword = view.findViewById(R.id.etPassword);
        bCreateRoom = view.findViewById(R.id.bCreateRoom);

        etCreateRoom.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Returns true only for the Next action, so moving focus to the password field
                // consumes the event; other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    etPassword.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go on the password field runs the same path as the create button.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    createRoomPrep();
                    Utility.hideKeyboard(getActivity(), getActivity().getCurrentFocus());
                }
                // Returning false even after handling Go lets the system still apply its default
                // action.
                return false;
            }
        });

        bCreateRoom.setOnClickListener(this);
    }

    /**
     * Entry point for both the button and the keyboard Go action. The login state decides when
     * createRoom runs: LOGGED_IN calls it at once, EXPIRED calls it after a successful refresh,
     * and NOT_LOGGED_IN leaves it to onActivityResult once the login screen returns.
     */
    public void createRoomPrep() {
        Utility.hideKeyboard(getActivity(), getActivity().getCurrentFocus()); // hide the keyboard for android
        SpotifyService.LOGIN_STATUS status = SpotifyService.IsSpotifyLoggedIn(getActivity());

        switch (status) {
            case NOT_LOGGED_IN:
                SpotifyService.LoginSpotify(getActivity());
                break;
            case LOGGED_IN:
                createRoom();
                break;
            case EXPIRED:
                // Not cancelable, so the user cannot start another attempt while the refresh is
                // pending; both callbacks dismiss it.
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("Logging In...");
                progressDialog.setMessage("Trying to login to Spotify...");
                progressDialog.setCancelable(false);
                progressDialog.show(); //progress bar

                SpotifyService.Refresh(getActivity(), new SpotifyService.SpotifyServiceCallback() {
                    @Override
                    public void success() {
                        progressDialog.dismiss();
                        createRoom();
                    }
                    @Override
                    public void failure() {
                        Log.e(TAG, "Could not refresh token");
                        // On a failed refresh, Logout is called before the error dialog, and
                        // createRoom is not reached on this path.
                        SpotifyService.Logout(getActivity());
                        progressDialog.dismiss();
                        Utility.showDialog(getActivity(), "Error", "Could not successfully log in to Spotify. Please try again.", "Okay");
                    }
                });
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Switches on view id; any view other than the create button does nothing.
        switch (view.getId()) {
            case R.id.bCreateRoom:
                createRoomPrep();
                break;
        }
    }

    /**
     * Reads both fields at call time, so a call from onActivityResult uses whatever text is in the
     * fields then. Only the room name is checked; an empty password is sent as an empty string.
     */
    public void createRoom() {
        String roomName = etCreateRoom.getText().toString();
        String password = etPassword.getText().toString();

        if (roomName.isEmpty()) {
            Log.d(TAG, "Room Name must be filled");
            Utility.showDialog(getActivity(), "Error Creating", "Room Name cannot be empty", "Okay");
        } else {
            // When no location is available the settings alert is shown, but the request still
            // goes out immediately with whatever coordinates TrackGPS returns.
            TrackGPS gps = new TrackGPS(getActivity());
            if (!gps.canGetLocation())
                gps.showSettingsAlert();
            try {
                // APIHelper.createRoom declares the checked NotOwnerException, which is caught
                // below and only printed.
                APIHelper.createRoom(getActivity(), roomName,
                        password, gps.getLatitude(), gps.getLongitude(),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                final RoomModel roomModel;
                                try {
                                    // A reply that does not parse into a RoomModel ends here with
                                    // only a stack trace: no dialog and no navigation.
                                    roomModel = new RoomModel(response);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                // The passphrase from the server reply fills the room_created
                                // string template, formatted with Locale.US; RoomActivity only
                                // opens once the user confirms this dialog.
                                Utility.showDialog(getActivity(), "Room Created", String.format(Locale.US, getString(R.string.room_created), roomModel.passphrase), "Okay",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(getActivity(), RoomActivity.class);
                                                // Uses the same "DATA" key as JoinRoomFragment, so
                                                // RoomActivity receives the model the same way from
                                                // both screens.
                                                intent.putExtra("DATA", roomModel);
                                                startActivity(intent);

                                                // Room creation is logged as an Answers sign-up
                                                // event with method "true"; the join screen logs
                                                // joins as login events instead.
                                                Answers.getInstance().logSignUp(new SignUpEvent().putMethod("true"));
                                                dialog.dismiss();
                                            }
                                        }, null, null, 5);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Any failure, whatever its cause, is shown to the user as the
                                // same uniqueness hint; the detailed text goes only to Crashlytics
                                // at SEV_3 and logcat.
                                String errMsg = Utility.VolleyErrorString(error);
                                Crashlytics.log(Constants.Priority.SEV_3, TAG, errMsg);
                                Log.e(TAG, " " + errMsg);
                                Toast.makeText(getActivity(), "Error while creating room. Please make sure" +
                                        "the name and passphrase is unique.", Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (NotOwnerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is handed to SpotifyService. On success createRoom runs with the
        // current field text. On failure only a SEV_2 Crashlytics log is written and the user sees
        // nothing from this screen.
        SpotifyService.SpotifyActivityResult(getActivity(), requestCode, resultCode, data, new SpotifyService.SpotifyServiceCallback() {
            @Override
            public void success() {
                createRoom();
            }

            @Override
            public void failure() {
                Crashlytics.log(Constants.Priority.SEV_2, TAG, "SpotifyActivityResult.failure()");
            }
        });
    }

}
