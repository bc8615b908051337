/*
 * Shows an editable settings dialog for one room, built from a RoomModel passed in through the
 * fragment arguments. onCreateDialog reads that model, seeds the explicit and guest-song toggles
 * and the passphrase field, and fills the playlist spinner asynchronously from Spotify. Saving
 * builds a fresh RoomModel.Config from the current widgets and sends it, with the room uuid and a
 * Spotify token, through APIHelper.updateConfig. Only when the server reports success is the local
 * model's config replaced and the dialog dismissed. Any failure leaves the dialog open and shows
 * an error dialog instead.
 */
package com.selnebex.music.room;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selnebex.music.R;
import com.selnebex.music.Utility;
import com.selnebex.music.adapter.PlaylistSpinnerAdapter;
import com.selnebex.music.api.APIHelper;
import com.selnebex.music.main.SpotifyService;
import com.selnebex.music.model.PlaylistModel;
import com.selnebex.music.model.RoomModel;

import java.security.acl.NotOwnerException;
import java.util.List;

import org.json.JSONObject;

/**
 * The dialog to show room settings
 */
public class RoomSettingsDialogFragment extends DialogFragment {
    public static final String TAG = RoomSettingsDialogFragment.class.getSimpleName();
    /**
     * The room being edited. It is read from the "DATA" argument in onCreateDialog and receives
     * the new config after a successful save, so it is null until the dialog is created.
     */
    private RoomModel mRoomModel;

    private ToggleButton tbExplicit;
    private ToggleButton tbRestrictGuestSongs;
    private Spinner sPlaylists;
    private EditText etPassphrase;


    /**
     * Stores the room as a parcelable under the "DATA" key, the same key onCreateDialog reads
     * back. Create the fragment through this method so the arguments exist when the dialog is
     * built.
     */
    public static RoomSettingsDialogFragment newInstance(RoomModel r) {
        RoomSettingsDialogFragment frag = new RoomSettingsDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("DATA", r);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because this is the dialog layout
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_room_settings, null);

        //get the model
        mRoomModel = getArguments().getParcelable("DATA");

        //configure the settings
        tbExplicit = view.findViewById(R.id.tbExplicit);
        // The widgets start from the room's stored config, so saving without changes resends the
        // current values.
        tbExplicit.setChecked(mRoomModel.config.allow_explicit);

        tbRestrictGuestSongs = view.findViewById(R.id.tbRestrictGuestSongs);
        tbRestrictGuestSongs.setChecked(mRoomModel.config.restrict_guest_songs);

        sPlaylists = view.findViewById(R.id.sPlaylists);
        final PlaylistSpinnerAdapter playlistAdapter = new PlaylistSpinnerAdapter(getActivity());
        sPlaylists.setAdapter(playlistAdapter);

        //get the playlist data from spotify
        SpotifyService.GetSpotifyPlaylists(
                getActivity(),
                new SpotifyService.Callback<PlaylistModel>() {
                    @Override
                    public void success(List<PlaylistModel> data) {
                        // A "Default" entry with empty fields goes first, so the spinner has at
                        // least one choice even when the user has no playlists. Every Spotify
                        // playlist shifts down by one index.
                        data.add(0, new PlaylistModel("", "Default", ""));
                        playlistAdapter.setData(data);
                        // The current playlist is found with indexOf, which matches by
                        // PlaylistModel equality. This runs only after the callback fires, so the
                        // spinner is empty until then.
                        sPlaylists.setSelection(data.indexOf(mRoomModel.config.playlist), true);
                        playlistAdapter.notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener() {
                    // On failure the spinner stays empty, so a later Save finds no selected item
                    // and does nothing.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error while getting Spotify Playlist: " + error.toString());
                        Utility.showDialog(getActivity(), "Spotify Playlist Error", "Could not load Playlist from Spotify", "Ok");
                    }
                }
        );


        //configure passphrase
        etPassphrase = view.findViewById(R.id.etPassphrase);
        etPassphrase.setText(mRoomModel.passphrase);

        //create dialog
        final AlertDialog dialog = builder.setView(view).setTitle(mRoomModel.name + " Settings")
                        // Add action buttons
                        .setPositiveButton("Save", null)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        RoomSettingsDialogFragment.this.getDialog().cancel();
                    }

                }).create();

        // The Save button gets a null listener in the builder and is wired here instead. A button
        // listener set through the builder always dismisses the dialog, while a click listener on
        // the button view does not, so the dialog can stay open on failure. getButton only returns
        // the button once the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                //button to save the settings
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //get token
                        String token = SpotifyService.GetSpotifyToken(getActivity());
                        //get playlist
                        final PlaylistModel p = (PlaylistModel) sPlaylists.getSelectedItem();
                        // With no selected item, for example before playlists load or after a load
                        // error, the click does nothing.
                        if (p != null) {
                            // The playlist name, vendor id and owner come from the selected
                            // spinner entry, and the two flags come from the toggles' current
                            // state.
                            final RoomModel.Config config = new RoomModel.Config(
                                    p.name,
                                    p.vendor_str,
                                    p.owner_id,
                                    tbExplicit.isChecked(),
                                    tbRestrictGuestSongs.isChecked()
                            );
                            //make request to the server
                            try {
                                APIHelper.updateConfig(getActivity(), mRoomModel.uuid, token, config,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                // getActivity can be null once the fragment is
                                                // detached, which makes the toast throw. The catch
                                                // keeps the model update and dismiss below running.
                                                try {
                                                    Toast.makeText(getActivity(), "Successfully saved!", Toast.LENGTH_SHORT).show();
                                                }
                                                catch (Exception ex){
                                                    //catch exception when activity ends too early
                                                    Log.e(TAG, "Activty ended too quickly when calling save for update-config");
                                                }

                                                // The local model takes the new config only after
                                                // the server accepts it, so a failed save leaves it
                                                // unchanged.
                                                mRoomModel.config = config;
                                                dialog.dismiss();
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                Log.e(TAG, "Could not save room settings");
                                                Utility.showDialog(getActivity(), "Failed to Save", "Could not save Room settings", "Ok");
                                            }
                                        }
                                );
                            } catch (NotOwnerException e) {
                                // updateConfig can throw NotOwnerException synchronously. That
                                // case shows the same message as a server error.
                                Utility.showDialog(getActivity(), "Failed to Save", "Could not save Room settings", "Ok");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
        return dialog;
    }
}
