/*
 * Failure side of a tamper-alert write. It only logs: the alert's in-flight mark and cooldown are
 * left to the delayed follow-up that TamperAlerts posts, which sees the write was never
 * acknowledged and retries it.
 */
package com.jalrenix.app.ai;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public final class AlertWriteFailureListener implements OnFailureListener {
    /** The tamper type whose securityAlerts row could not be written. */
    public final String type;
    /** The write that failed; TamperAlerts passes 2, the alert row itself. */
    public final int operation;

    public AlertWriteFailureListener(String type, int operation) {
        this.type = type;
        this.operation = operation;
    }

    @Override
    public final void onFailure(Exception e) {
        Log.w("TamperAlert", "tamper alert write " + operation + " failed for " + type
                + " \u2014 not acknowledged, the follow-up retries it: " + e.getMessage());
    }
}
