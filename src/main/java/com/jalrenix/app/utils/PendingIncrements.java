/*
 * Buffers counter increments in a SharedPreferences file, keyed by database path, and later sends
 * them to Firebase Realtime Database as server-side increments. addPendingIncrement adds to the
 * stored total, and flushPendingIncrements moves every positive total out of the file and writes
 * each one. A failed write goes back into the same file through keepFailedIncrement and is sent on
 * the next flush. sPendingIncrementLock serializes reads and writes of the file, so an add and a
 * flush running together lose no counts.
 */
package com.jalrenix.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

import logging.AppLog;

public abstract class PendingIncrements {
    public static final Object sPendingIncrementLock = new Object();

    /**
     * Ignores null or empty arguments and deltas of zero or less; two adds of 3 and 4 to the same
     * field leave 7.
     */
    public static void addPendingIncrement(Context ctx, String prefsName,
                                           String field, long delta) {
        if (ctx == null || prefsName == null || field == null
                || field.isEmpty() || delta <= 0) {
            return;
        }
        synchronized (sPendingIncrementLock) {
            SharedPreferences sp = ctx.getApplicationContext()
                    .getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            sp.edit().putLong(field, sp.getLong(field, 0) + delta).apply();
        }
    }

    public static void flushPendingIncrements(Context ctx, String prefsName) {
        if (ctx == null) {
            return;
        }
        Context app = ctx.getApplicationContext();
        Map<String, Long> pending = new HashMap<>();
        synchronized (sPendingIncrementLock) {
            SharedPreferences sp = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Every key is removed, including non-Long and zero values, so the file is empty after
            // the flush and only positive Long totals are sent.
            for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
                if (entry.getValue() instanceof Long && (Long) entry.getValue() > 0) {
                    pending.put(entry.getKey(), (Long) entry.getValue());
                }
                editor.remove(entry.getKey());
            }
            editor.apply();
        }
        for (Map.Entry<String, Long> e : pending.entrySet()) {
            String path = e.getKey();
            long delta = e.getValue();
            // Only well-formed paths under a child's node are written.
            if (!(path != null && path.startsWith("users/childs/")
                    && !path.endsWith("/") && !path.contains("//"))) {
                continue;
            }
            try {
                // Runs outside the lock, so adds can go on while writes are in flight; a failure
                // adds the delta back onto anything queued since.
                FirebaseDatabase.getInstance().getReference(path).setValue(ServerValue.increment(delta))
                        .addOnFailureListener(ex -> keepFailedIncrement(
                                app, prefsName, path, delta, ex));
            } catch (Exception ex) {
                keepFailedIncrement(app, prefsName, path, delta, ex);
            }
        }
    }

    public static void keepFailedIncrement(Context ctx, String prefsName,
                                           String path, long delta, Exception e) {
        addPendingIncrement(ctx, prefsName, path, delta);
        AppLog.logAppended(new StringBuilder("increment(").append(delta)
                        .append(") failed, kept for the next flush: "),
                e != null ? e.getMessage() : "unknown", "PendingIncrements");
    }
}
