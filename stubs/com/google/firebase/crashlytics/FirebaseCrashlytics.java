package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the Firebase Crashlytics client (an outside service that cannot be reached here).
 * It takes the calls the app makes and only writes the user id and keys to the log.
 */
public class FirebaseCrashlytics {

    private static FirebaseCrashlytics sInstance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) sInstance = new FirebaseCrashlytics();
        return sInstance;
    }

    public void setUserId(String id) {
        Log.d("FirebaseCrashlytics", "userId=" + id);
    }

    public void setCustomKey(String key, String value) {
        Log.d("FirebaseCrashlytics", key + "=" + value);
    }
}
