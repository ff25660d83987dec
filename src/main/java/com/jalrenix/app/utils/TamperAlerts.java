/*
 * Records a tamper event for the signed-in child in the realtime database, limited per type.
 * raiseTamperAlert checks a remote flag, a per-type cooldown kept in shared preferences and an
 * in-flight set. It then writes the alert under securityAlerts and summary fields under
 * tamperStatus, and schedules a follow-up on the main thread 15000 ms later. buildTamperUpdate
 * packs the same alert into one JSON multi-path update for that follow-up.
 */
package com.jalrenix.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import com.jalrenix.app.ai.AlertWriteFailureListener;
import com.jalrenix.app.services.CacheSuccessListener;

import app.background.DelayedTask;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TamperAlerts {

    /** Cooldown (ms) per tamper type — repeats within this window are swallowed locally. */
    private static final long TAMPER_COOLDOWN_MS = 60_000L;

    /** Types with a write already in flight. */
    public static final Set tamperAlertsInFlight = Collections.newSetFromMap(new ConcurrentHashMap());

    /**
     * Returns true once the writes are started, not when they succeed. False covers a null
     * context, the flag being off, cooldown, a duplicate in flight, no uid, or any thrown error.
     */
    public static boolean raiseTamperAlert(Context context, String type, String message) {
        if (context == null) {
            return false;
        }
        try {
            // Remote flag — off disables instant tamper alerts.
            if (!ChildRemoteConfigFlags.getFlag("child_tamper_alert_instant", true)) {
                return false;
            }
            Context appContext = context.getApplicationContext();
            SharedPreferences prefs = appContext.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            String lastKey = "tamperAlertAt_".concat(type);
            long last = prefs.getLong(lastKey, 0L);
            // The now >= last test stops a stored time in the future from blocking alerts. With
            // last at 1,000,000, a call at 1,030,000 is dropped and a call at 1,070,000 goes
            // ahead.
            if (now >= last && now - last < TAMPER_COOLDOWN_MS) {
                return false;
            }
            // Set.add returns false when the type is already present, so concurrent raises of one
            // type collapse into a single write.
            if (!tamperAlertsInFlight.add(type)) {
                return false;
            }
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            String uid = ParentalControlUtils.reconcileUid(appContext, user != null ? user.getUid() : null);
            if (uid == null || uid.isEmpty()) {
                // The type is released because no write was started, so a later call can retry.
                tamperAlertsInFlight.remove(type);
                return false;
            }
            // Uses the device's default time zone and a 12-hour clock, for example 3:07 PM.
            String readableTime = new SimpleDateFormat("h:mm a", Locale.US).format(new Date(now));
            HashMap data = new HashMap();
            data.put("type", type);
            data.put("message", message);
            data.put("timestamp", Long.valueOf(now));
            data.put("serverTimestamp", ServerValue.TIMESTAMP);
            data.put("readableTime", readableTime);
            DatabaseReference child = FirebaseDatabase.getInstance().getReference("users").child("childs").child(uid).child("securityAlerts");
            // With stable IDs the key is the padded time plus a digest of the type, so the same
            // type at the same millisecond maps to one node. Otherwise push makes a new key.
            // Either way, getKey below names the node written.
            DatabaseReference reference = ChildRemoteConfigFlags.isStableEventIdsEnabled() ? child.child(CacheKeys.buildKey(now, type)) : child.push();
            // acked is shared with the success listener and the delayed follow-up below.
            AtomicBoolean acked = new AtomicBoolean(false);
            reference.setValue(data)
                    .addOnSuccessListener(new CacheSuccessListener(acked, prefs, lastKey, type))
                    .addOnFailureListener(new AlertWriteFailureListener(type, 2));
            HashMap<String, Object> statusUpdate = new HashMap<>();
            statusUpdate.put("lastTamperType", type);
            statusUpdate.put("lastTamperAt", Long.valueOf(now));
            statusUpdate.put("lastTamperMessage", message);
            FirebaseDatabase.getInstance().getReference("users").child("childs").child(uid).child("tamperStatus").updateChildren(statusUpdate);
            String update = buildTamperUpdate(reference.getKey(), type, message, readableTime, now);
            androidx.emoji2.text.FollowUpTask runnable = new androidx.emoji2.text.FollowUpTask(prefs, lastKey, type, 13);
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedTask(acked, uid, update, runnable, 14), 15000L);
            Log.w("TamperAlert", "tamper alert raised: " + type + " — " + message);
            return true;
        } catch (Throwable e) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(e, new StringBuilder("raise failed: "), "TamperAlert");
            return false;
        }
    }

    public static String buildTamperUpdate(String key, String type, String message, String readable, long now) {
        if (key == null) {
            return null;
        }
        try {
            JSONObject alertData = new JSONObject();
            alertData.put("type", type);
            alertData.put("message", message);
            alertData.put("timestamp", now);
            alertData.put("serverTimestamp", new JSONObject().put(".sv", "timestamp"));
            alertData.put("readableTime", readable);
            JSONObject data = new JSONObject();
            // Slash-separated keys make this a multi-path update relative to the child's node. The
            // ".sv" timestamp object is the REST form of ServerValue.TIMESTAMP.
            data.put("securityAlerts/" + key, alertData);
            data.put("tamperStatus/lastTamperType", type);
            data.put("tamperStatus/lastTamperAt", now);
            data.put("tamperStatus/lastTamperMessage", message);
            return data.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
