/*
 * Reads the device position once, in the constructor. It asks the GPS provider first and then the
 * network provider, and it keeps the first last-known fix it gets. canGetLocation becomes true as
 * soon as either provider is enabled, even when neither has a fix, so a caller can see true while
 * latitude and longitude are still 0. The getters only return what the constructor stored, and
 * nothing changes them later. showSettingsAlert is the caller's way to offer the system location
 * settings.
 */
package com.selnebex.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

/**
 * The phone's last known position from the GPS or the network provider; 0 when unknown.
 */
public class TrackGPS {
    private static final String TAG = TrackGPS.class.getSimpleName();

    /**
     * Kept so showSettingsAlert can build its dialog and start the settings screen from the same
     * context.
     */
    private final Context mContext;
    private boolean canGetLocation;
    private double latitude;
    private double longitude;

    public TrackGPS(Context context) {
        mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Order matters: a GPS fix wins over a network one. An enabled GPS provider with no
            // fix still falls through to the network provider, and the loop stops at the first
            // non-null fix.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Set before the fix is read, so an enabled provider with no last-known
                    // location still counts as available.
                    canGetLocation = true;
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        break;
                    }
                }
            }
        } catch (SecurityException e) {
            // Without location permission the coordinates stay at 0, and canGetLocation keeps
            // whatever it held when the exception was thrown.
            Log.e(TAG, "No permission to read the location " + e.toString());
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle("Location")
                .setMessage("Location is not enabled. Do you want to go to the settings?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }
}
