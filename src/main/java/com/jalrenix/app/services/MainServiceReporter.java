/*
 * The main service as seen from the boot enforcer and the authoritative policy pull: it carries
 * the running MainForegroundService, whose verdicts (shouldBlockPackage, shouldResumePackage) and
 * live policy the enforcer and the snapshot writer read, and whose applyScreenLock a confirmed
 * pull applies. kind records why it was made: 0 the standing bridge of a running service
 * (BootEnforcer.mainReporter), 3 the REST confirmation of a first screenLock event.
 */
package com.jalrenix.app.services;

import android.util.Log;

import com.jalrenix.app.models.ScreenLock;

import org.json.JSONObject;

public final class MainServiceReporter {
    public final MainForegroundService service;
    public final int kind;

    public MainServiceReporter(MainForegroundService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    /**
     * A policy node read by the REST pull (on the main thread; a null body means the node is
     * absent). The screen lock is applied from it; the other nodes are applied by the live
     * listeners, so the pull only logs them.
     */
    public final void onPolicyFetched(String node, String body) {
        if (!"screenLock".equals(node)) {
            Log.i("AuthoritativePolicyPull", "policy " + node + " read (" + (body == null ? "absent" : "present") + ")");
            return;
        }
        ScreenLock lock = null;
        try {
            if (body != null && !"null".equals(body)) {
                JSONObject o = new JSONObject(body);
                lock = new ScreenLock(o.optLong("startTimeMillis"), o.optLong("endTimeMillis"), o.optBoolean("locked"));
            }
        } catch (Exception e) {
            Log.w("AuthoritativePolicyPull", "screenLock body not readable: " + e.getMessage());
            return;
        }
        service.applyScreenLock(lock, kind == 3 ? "rest_confirm" : "rest_pull");
    }
}
