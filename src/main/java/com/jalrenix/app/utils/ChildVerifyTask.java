/*
 * Performs one of three steps of checking whether a child's record exists in the realtime
 * database, chosen by which constructor set mode. Mode 1 does a blocking HTTP read, so it must run
 * off the main thread. It always posts a VerifyResultPoster to the given handler, with exists left
 * null when the answer is unknown. Modes 0 and 2 work on single-element boolean arrays that act as
 * mutable flags shared between tasks, and they report outcomes by passing CallbackDispatch or
 * BackgroundTask objects to the dispatcher.
 */
package com.jalrenix.app.utils;

import android.os.Handler;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;

import com.jalrenix.app.services.BackgroundTask;

import app.background.VerifyResultPoster;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The "is the child record in RTDB?" check steps, selected by {@code mode}: 0 = flag step,
 * 1 = authed REST shallow read, 2 = snapshot result.
 */
public final class ChildVerifyTask implements Runnable {
    public final int mode;
    public final Object payload;
    public final Object extra;
    public final com.google.firebase.remoteconfig.internal.SettleOnceGate dispatcher;
    public final ChildRecordCallback callback;
    public final Serializable first;
    public final Serializable second;

    public ChildVerifyTask(String childId, String token, Handler handler, Runnable runnable,
            com.google.firebase.remoteconfig.internal.SettleOnceGate dispatcher,
            ChildRecordCallback callback) {
        this.mode = 1;
        this.first = childId;
        this.second = token;
        this.payload = handler;
        this.extra = runnable;
        this.dispatcher = dispatcher;
        this.callback = callback;
    }

    public ChildVerifyTask(DataSnapshot dataSnapshot, String childId,
            com.google.firebase.remoteconfig.internal.SettleOnceGate dispatcher,
            ChildRecordCallback callback, boolean[] firstFlags, boolean[] secondFlags) {
        this.mode = 2;
        this.payload = dataSnapshot;
        this.extra = childId;
        this.dispatcher = dispatcher;
        this.callback = callback;
        this.first = firstFlags;
        this.second = secondFlags;
    }

    public ChildVerifyTask(boolean[] firstFlags, boolean[] secondFlags,
            com.google.firebase.remoteconfig.internal.SettleOnceGate dispatcher,
            ChildRecordCallback callback, boolean[] thirdFlags, String[] ids) {
        this.mode = 0;
        this.first = firstFlags;
        this.second = secondFlags;
        this.dispatcher = dispatcher;
        this.callback = callback;
        this.payload = thirdFlags;
        this.extra = ids;
    }

    @Override
    public final void run() {
        try {
            switch (mode) {
                case 0:
                    boolean[] firstFlags = (boolean[]) first;
                    boolean[] secondFlags = (boolean[]) second;
                    boolean[] thirdFlags = (boolean[]) payload;
                    String[] ids = (String[]) extra;
                    // This step marks itself done before checking the other flags. When two steps
                    // share these arrays, the one that finishes second sees the first one's flag
                    // and acts.
                    firstFlags[0] = true;
                    // Action 2 reaches onCleared through CallbackDispatch. Otherwise thirdFlags
                    // selects a BackgroundTask with code 5, and with neither flag set nothing is
                    // dispatched.
                    if (secondFlags[0]) {
                        dispatcher.settle(new CallbackDispatch(callback, 2));
                        return;
                    }
                    if (thirdFlags[0]) {
                        dispatcher.settle(new BackgroundTask(5, callback, ids));
                        return;
                    }
                    return;
                case 1: {
                    String childId = (String) first;
                    String token = (String) second;
                    Handler handler = (Handler) payload;
                    Runnable fallback = (Runnable) extra;
                    Boolean exists = null;
                    HttpURLConnection connection = null;
                    try {
                        // shallow=true asks the database REST API for only top-level keys, so the
                        // response stays small whatever the record holds. The ID token travels in
                        // the auth parameter.
                        URL url = new URL(BackendUrls.database() + "/users/childs/"
                                + childId + ".json?shallow=true&auth=" + token);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setConnectTimeout(8000);
                        connection.setReadTimeout(8000);
                        int responseCode = connection.getResponseCode();
                        // Any status other than 200, like any exception below, leaves exists null,
                        // which means unknown rather than absent.
                        if (responseCode != 200) {
                            Log.w("ChildRecordVerifier",
                                    "REST: HTTP " + responseCode + " for users/childs/" + AppHealthUtils.describeUid(childId));
                        } else {
                            StringBuilder body = new StringBuilder();
                            try (BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    body.append(line);
                                }
                            }
                            String text = body.toString().trim();
                            // A missing path comes back as the literal text null, so a body of
                            // "null" or an empty body gives false and any other body gives true.
                            exists = !text.isEmpty() && !"null".equals(text);
                        }
                    } catch (Exception e) {
                        Log.w("ChildRecordVerifier",
                                "REST: error for users/childs/" + AppHealthUtils.describeUid(childId) + ": " + e.getMessage());
                    } finally {
                        if (connection != null) {
                            try {
                                connection.disconnect();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    // This post runs after every outcome, including errors, so the handler side
                    // always receives one of null, true or false.
                    handler.post(new VerifyResultPoster(exists, fallback, childId, dispatcher, callback));
                    return;
                }
                default:
                    DataSnapshot dataSnapshot = (DataSnapshot) payload;
                    boolean[] snapshotFlags = (boolean[]) first;
                    boolean[] otherFlags = (boolean[]) second;
                    // An existing snapshot dispatches action 5, which CallbackDispatch maps to
                    // onReady, without touching any flag.
                    if (dataSnapshot.exists()) {
                        dispatcher.settle(new CallbackDispatch(callback, 5));
                        return;
                    }
                    // Otherwise this step sets its flag, and only if the other step already
                    // finished does it dispatch action 6, which falls to CallbackDispatch's
                    // default case and calls onCleared.
                    snapshotFlags[0] = true;
                    if (otherFlags[0]) {
                        dispatcher.settle(new CallbackDispatch(callback, 6));
                        return;
                    }
                    return;
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /** Rethrows any throwable without wrapping it. */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Casting to the type parameter makes the compiler treat any throwable as unchecked, so
        // checked exceptions escape run unwrapped. The return type only lets the caller write
        // throw in front of the call.
        throw (T) thrown;
    }
}
