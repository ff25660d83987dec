/*
 * The bases of the server URLs the app builds by hand (the database REST reads and writes, and the
 * cloud functions it calls over HTTPS). Both are settings: the database's is the Firebase option
 * the app already has (firebase_database_url), the functions' a cache preference, so that a run
 * can point them at its own servers.
 */
package com.jalrenix.app.utils;

import com.google.firebase.FirebaseApp;

public final class BackendUrls {
    /** The functions base used while the functionsUrl preference is unset. */
    private static final String DEFAULT_FUNCTIONS_URL = "https://functions.example";

    private BackendUrls() {
    }

    /** The Realtime Database's REST base: the default FirebaseApp's database URL. */
    public static String database() {
        return FirebaseApp.getInstance().getOptions().getDatabaseUrl();
    }

    /** The base of the HTTPS functions: prefs com.jalrenix.app.cache, key functionsUrl. */
    public static String functions() {
        return FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("com.jalrenix.app.cache", 0)
                .getString("functionsUrl", DEFAULT_FUNCTIONS_URL);
    }
}
