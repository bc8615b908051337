package com.selnebex.music.room;

import com.crashlytics.android.Crashlytics;

/**
 * Reports an uncaught exception to Crashlytics, then hands it on to the handler that was the
 * default before this one.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler mPrevious = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Crashlytics.logException(throwable);
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }
}
