/*
 * The bases of the server URLs the app builds by hand (the database REST reads and writes, and the
 * cloud functions it calls over HTTPS). Both are settings: the database's is the Firebase option
 * the app already has (firebase_database_url), the functions' a cache preference, so that a run
 * can point them at its own servers. patchChild is the one REST write the app makes by hand.
 */
package com.jalrenix.app.utils;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
                .getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE)
                .getString("functionsUrl", DEFAULT_FUNCTIONS_URL);
    }

    /**
     * PATCHes users/childs/<uid> over the database REST API with the given JSON (only the named
     * children change) and returns the HTTP status. HttpURLConnection has no PATCH verb; the REST
     * API takes it as an override of POST.
     */
    public static int patchChild(String uid, String token, String json) throws IOException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(database() + "/users/childs/" + uid + ".json?auth=" + token);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
