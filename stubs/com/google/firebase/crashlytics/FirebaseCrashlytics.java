// A stand-in for the Firebase Crashlytics client: it writes each recorded exception to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    public static FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /**
     * Nothing is reported here, whereas the real client records the exception as a non-fatal event
     * for Crashlytics.
     */
    public void recordException(Throwable throwable) {
        Log.w(TAG, "recorded exception", throwable);
    }
}
