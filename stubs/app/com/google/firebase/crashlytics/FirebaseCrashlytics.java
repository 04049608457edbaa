package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics, which no registry here serves: it keeps the custom keys that
 * the app sets, in memory, and reports nothing anywhere.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final Map<String, String> customKeys = new HashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }
}
