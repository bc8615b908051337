/*
 * Static helpers shared across the app: dialogs whose confirm button can be held back by a
 * countdown, connectivity checks with a growing back-off, touch-area enlargement, keyboard hiding,
 * error-text formatting and an AsyncTask that loads an image into an ImageView. The short
 * showDialog overload delegates to the long one with a dismiss-only listener and no wait.
 * RetryNetworkCheck polls getNetworkConnectivity and sleeps between tries. Wrapper gives the
 * countdown runnable a counter it can decrement from inside an anonymous class.
 */
package com.selnebex.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.spotify.sdk.android.player.Connectivity;

import java.io.InputStream;
import java.net.URL;

public class Utility {

    public static final String TAG = Utility.class.getSimpleName();

    /**
     * Returns the ANDROID_ID value from secure settings.
     */
    public static String getMAC(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Supplies one button and no second listener, so the long overload takes its single-button
     * path, and a wait of 0 skips the countdown.
     */
    public static void showDialog(Context context, String title, String message, String buttonText) {
        showDialog(context, title, message, buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, null, null, 0);
    }

    /**
     * Takes seconds, not milliseconds: 3 sleeps 3000 ms. Returns false only when the thread is
     * interrupted.
     */
    public static boolean SafeThreadSleep(long sec) {
        try {
            Log.d(TAG, "sleeping for " + sec);
            Thread.sleep(sec * 1000);
            return true;
        } catch (InterruptedException e) {
            Log.e(TAG, "Failed to sleep");
            return false;
        }
    }

    public static void showDialog(Context context, String title, String message, final String b1, final DialogInterface.OnClickListener ocl1, String b2, final DialogInterface.OnClickListener ocl2, int wait) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                // Without a second button, ocl1 runs from the dismiss listener below alone, so a
                // tap on b1, which dismisses the dialog, calls it once.
                .setPositiveButton(b1, b2 != null && ocl2 != null ? ocl1 : null).setIcon(android.R.drawable.ic_dialog_info);

        // Both b2 and ocl2 must be non-null for a two-button dialog; a label without a listener,
        // or the reverse, falls to the single-button branch.
        if (b2 != null && ocl2 != null) {
            builder.setNegativeButton(b2, ocl2);
            // Returning true consumes every key, and only Back dismisses, so Back closes the
            // dialog without calling either button listener.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                    }
                    return true;
                }
            });
        } else {
            // ocl1 must be non-null on this path; every dismissal, whether by the button, Back or
            // an outside tap, calls it with which = 1.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ocl1.onClick(dialog, 1);
                }
            });
        }

        AlertDialog dialog = builder.show();

        // getButton returns the button only after show(), which is why the countdown setup follows
        // builder.show().
        if (wait > 0) {
            final Wrapper<Integer> numWaitTimes = new Wrapper<>(wait);
            final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

            button.setEnabled(false);
            // Count down once per second before enabling the positive button
            button.post(new Runnable() {
                @Override
                public void run() {
                    if (numWaitTimes.value == 0) {
                        button.setText(b1);
                        button.setEnabled(true);
                        return;
                    }

                    // Post-decrement shows the current count, then lowers it: wait = 3 shows "OK
                    // 3" at once, then "OK 2" and "OK 1" a second apart, and restores "OK" and
                    // enables the button about three seconds after showing.
                    button.setText(b1 + " " + numWaitTimes.value--);
                    button.postDelayed(this, 1000);
                }
            });
        }
    }

    /**
     * Each signed byte is widened straight to a char with no charset decoding, so byte 0x41 gives
     * 'A' while byte -61 gives U+FFC3.
     */
    public static String string(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte aByte : bytes) {
            builder.append((char) aByte);
        }
        return builder.toString();
    }

    public static void hideKeyboard(Context context, View layout) {
        // A null layout is ignored because there is no window token to pass.
        if (null != layout) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(layout.getWindowToken(), 0);
        }
    }

    /**
     * Prefixes the raw response body, when the error carries one, to the error's own toString
     * text.
     */
    public static String VolleyErrorString(VolleyError error) {
        return error.networkResponse != null && error.networkResponse.data != null
                ? string(error.networkResponse.data) + " " + error.toString()
                : error.toString();
    }

    public static void ExpandTouchArea(final View bigView, final View smallView, final int extraPadding) {
        // Posting defers reading the hit rect until after layout, when smallView has its position.
        // getHitRect reports bounds in the parent's coordinates, so the rectangle lines up only
        // when bigView is smallView's parent. A view holds one TouchDelegate, so a second call on
        // the same bigView replaces the first.
        bigView.post(new Runnable() {
            public void run() {
                Rect bounds = new Rect();
                smallView.getHitRect(bounds);
                bounds.top -= extraPadding;
                bounds.left -= extraPadding;
                bounds.right += extraPadding;
                bounds.bottom += extraPadding;
                bigView.setTouchDelegate(new TouchDelegate(bounds, smallView));
            }
        });
    }

    /*
        Returns true on success, false on failure
     */
    public static boolean RetryNetworkCheck(Context context, int maxAttempts) {

        boolean success = false;
        int retryCount = 1;
        try {
            while (getNetworkConnectivity(context) == Connectivity.OFFLINE && retryCount < maxAttempts) {
                Log.e(TAG, "Attempt " + retryCount + " to connect to the Internet");
                // The pause grows with the square of the attempt: 1 s, 4 s, 9 s. With maxAttempts
                // 3 the loop sleeps at most 1 s plus 4 s; with 1 or less it checks once without
                // waiting.
                Thread.sleep((retryCount * 1000) * retryCount);
                retryCount++;
            }
            // Checked again because the loop may have stopped on the attempt limit while still
            // offline.
            if (getNetworkConnectivity(context) != Connectivity.OFFLINE) {
                success = true;
            }
        } catch (InterruptedException e) {
            // interrupted while waiting: report failure
        }

        return success;
    }

    public static Connectivity getNetworkConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Having no active network, or one not yet connected, maps to OFFLINE; otherwise
        // Connectivity translates the ConnectivityManager network type.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return Connectivity.fromNetworkType(activeNetwork.getType());
        } else {
            return Connectivity.OFFLINE;
        }
    }

    /**
     * Must be executed with at least one URL, and only the first is used. onPreExecute sets the
     * launcher icon as a placeholder background on the UI thread, doInBackground fetches and
     * decodes off it, and onPostExecute shows the result.
     */
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        private String mURL;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bmImage.setBackgroundResource(R.drawable.ic_launcher);
        }

        protected Bitmap doInBackground(String... urls) {
            mURL = urls[0];
            Bitmap bitmap = null;
            try (InputStream in = new URL(mURL).openStream()) {
                // bitmap stays null if opening or decoding fails.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // An empty URL fails in doInBackground and keeps the placeholder background; a
            // non-empty URL that fails clears the background and sets a null bitmap, leaving the
            // view blank.
            if (!mURL.isEmpty()) {
                bmImage.setBackgroundResource(0);
            }
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Mutable holder, so anonymous classes, which capture only effectively final locals, can still
     * change a value, as the dialog countdown does.
     */
    public static class Wrapper<T> {
        public T value;

        public Wrapper(T v) {
            value = v;
        }
    }
}
