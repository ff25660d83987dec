/*
 * The REST fallback of TamperAlerts.raiseTamperAlert, posted 15 s after the SDK write. When the
 * SDK write has not been acknowledged by then (acked still false), it sends the same multi-path
 * update (securityAlerts/<key> and the tamperStatus fields, built by buildTamperUpdate) as one
 * REST PATCH of users/childs/<uid> with the user's ID token, off the main thread. On success it
 * runs onOk on the main thread (which records the alert time and releases the in-flight mark);
 * on failure it only releases the in-flight mark, so a later alert of the type can try again.
 */
package app.background;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.jalrenix.app.utils.BackendUrls;
import com.jalrenix.app.utils.TamperAlerts;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class DelayedTask implements Runnable {
    private static final String TAG = "TamperAlert";

    public final AtomicBoolean acked;
    public final String uid;
    public final String jsonUpdate;
    public final Runnable onOk;
    public final int kind;

    public DelayedTask(AtomicBoolean acked, String uid, String jsonUpdate, Runnable onOk, int kind) {
        this.acked = acked;
        this.uid = uid;
        this.jsonUpdate = jsonUpdate;
        this.onOk = onOk;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (acked.get()) return;
        if (jsonUpdate == null || uid == null) {
            release();
            return;
        }
        FirebaseUser user;
        try {
            user = FirebaseAuth.getInstance().getCurrentUser();
        } catch (Throwable t) {
            user = null;
        }
        if (user == null) {
            release();
            return;
        }
        user.getIdToken(false)
                .addOnSuccessListener(result -> new Thread(() -> patch(result.getToken()), "tamperAlertRest").start())
                .addOnFailureListener(e -> {
                    Log.w(TAG, "REST fallback: no ID token: " + e.getMessage());
                    release();
                });
    }

    private void patch(String token) {
        boolean ok = false;
        try {
            int code = BackendUrls.patchChild(uid, token, jsonUpdate);
            ok = code == 200;
            if (!ok) Log.w(TAG, "REST fallback: HTTP " + code);
        } catch (Exception e) {
            Log.w(TAG, "REST fallback failed: " + e.getMessage());
        }
        if (ok && !acked.getAndSet(true)) {
            Log.w(TAG, "tamper alert delivered over REST after the SDK write stayed unacknowledged");
            if (onOk != null) new Handler(Looper.getMainLooper()).post(onOk);
        } else if (!ok) {
            release();
        }
    }

    /** Takes the alert's type (carried in the update) out of TamperAlerts.tamperAlertsInFlight. */
    private void release() {
        if (jsonUpdate == null) return;
        try {
            String type = new JSONObject(jsonUpdate).optString("tamperStatus/lastTamperType", null);
            if (type != null && !acked.get()) TamperAlerts.tamperAlertsInFlight.remove(type);
        } catch (Exception ignored) {}
    }
}
