/*
 * Stand-in for the Answers analytics SDK (an analytics service that is not rebuilt here): events
 * are written to android.util.Log.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logSignUp(SignUpEvent event) {
        Log.i("Answers", "signUp method=" + event.method);
    }

    public void logLogin(LoginEvent event) {
        Log.i("Answers", "login method=" + event.method);
    }
}
