/*
 * The app's own success listeners, merged by the shrinker into one OnSuccessListener in this
 * library package; the last constructor argument picks the case.
 * 1 (after a new safe zone was stored): activates it on the child's location node and draws it.
 * 4 (with an ID token): writes the authoritative heartbeat to users/childs/<uid> over the
 *   database REST API on a worker thread, then runs the completion step.
 * 5 (with an ID token): reads the given policy nodes of the child over REST on a worker thread and
 *   hands each node that was read to the main service's reporter on the main thread.
 */
package com.google.firebase.remoteconfig.internal.rollouts;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.monitor.LocationFragment;
import app.monitor.SafeZoneListener;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.GetTokenResult;
import com.jalrenix.app.activities.SnapshotDispatchListener;
import com.jalrenix.app.models.SafeZone;
import com.jalrenix.app.services.MainServiceReporter;
import com.jalrenix.app.utils.BackendUrls;
import com.jalrenix.app.utils.BootEnforcer;

import org.json.JSONObject;

import java.util.Map;

import policy.PolicyFetchResult;

public final class ChildSyncSuccessListener implements OnSuccessListener<Object> {
    /** The SafeZoneListener (1), the child uid (4) or the policy node names (5). */
    public final Object first;
    /** The zone name (1), the heartbeat fields (4) or the child id (5). */
    public final Object second;
    /** The stored SafeZone (1), the completion step (4) or the main service's reporter (5). */
    public final Object third;
    public final int kind;

    public ChildSyncSuccessListener(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void onSuccess(Object result) {
        switch (this.kind) {
            case 1:
                activateZone();
                return;
            case 4: {
                final String token = tokenOf(result);
                if (token == null) {
                    Log.w("AuthoritativeHeartbeat", "no ID token \u2014 authoritative heartbeat not sent");
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendHeartbeat(token);
                    }
                }, "authoritative-heartbeat").start();
                return;
            }
            case 5: {
                final String token = tokenOf(result);
                if (token == null) {
                    Log.w("AuthoritativePolicyPull", "no ID token \u2014 policy pull not sent");
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pullPolicy(token);
                    }
                }, "authoritative-policy-pull").start();
                return;
            }
            default:
                return;
        }
    }

    private static String tokenOf(Object result) {
        if (!(result instanceof GetTokenResult)) {
            return null;
        }
        String token = ((GetTokenResult) result).getToken();
        return token == null || token.isEmpty() ? null : token;
    }

    /** Case 1: points the child's geofence at the new zone (SnapshotDispatchListener 8). */
    private void activateZone() {
        LocationFragment fragment = ((SafeZoneListener) this.first).owner;
        SafeZone zone = (SafeZone) this.third;
        if (fragment.usersRef == null || fragment.childEmail == null || fragment.childEmail.isEmpty()) {
            return;
        }
        // The saved fence circle is drawn again at the next location update.
        fragment.geofenceEnabled = true;
        fragment.fenceDrawn = false;
        fragment.usersRef.child("childs").orderByChild("email").equalTo(fragment.childEmail)
                .addListenerForSingleValueEvent(new SnapshotDispatchListener(8, fragment, zone));
    }

    /** Case 4, on a worker thread: PATCH the heartbeat fields, then run the completion step. */
    private void sendHeartbeat(String token) {
        String uid = (String) this.first;
        Map<?, ?> payload = (Map<?, ?>) this.second;
        Runnable onDone = (Runnable) this.third;
        try {
            int code = BackendUrls.patchChild(uid, token, new JSONObject(payload).toString());
            if (code < 200 || code >= 300) {
                Log.w("AuthoritativeHeartbeat", "REST heartbeat HTTP " + code + " \u2014 not acknowledged");
                return;
            }
            if (onDone != null) {
                onDone.run();
            }
        } catch (Exception e) {
            Log.w("AuthoritativeHeartbeat", "REST heartbeat failed: " + e.getMessage());
        }
    }

    /** Case 5, on a worker thread: read each node and hand the ones read to the reporter. */
    private void pullPolicy(String token) {
        String[] nodes = (String[]) this.first;
        String childId = (String) this.second;
        final MainServiceReporter reporter = (MainServiceReporter) this.third;
        Handler main = new Handler(Looper.getMainLooper());
        for (final String node : nodes) {
            PolicyFetchResult fetched = BootEnforcer.fetchPolicyNode(childId, node, token);
            // A failed read leaves the current policy as it is.
            if (fetched == null || !fetched.ok) {
                continue;
            }
            if (reporter == null) {
                Log.w("AuthoritativePolicyPull", "policy " + node + " read, but no main service to apply it");
                continue;
            }
            // A null body means the node is absent, which the reporter applies as such.
            final String body = fetched.body;
            main.post(new Runnable() {
                @Override
                public void run() {
                    reporter.onPolicyFetched(node, body);
                }
            });
        }
    }
}
