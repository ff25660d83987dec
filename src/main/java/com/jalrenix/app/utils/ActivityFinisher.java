/*
 * Captures a round token when created and, when run, compares it with ActivationGuard's shared
 * rearmCount and rearmSince, so a finisher left over from an earlier round does nothing.
 */
package com.jalrenix.app.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Closes the activation screen if the same rearm round is still active: finishes the activity
 * started with the given request code (when it still exists) and ends the round.
 */
public final class ActivityFinisher implements Runnable {
    public final int token;
    public final WeakReference activityRef;
    public final int requestCode;

    public ActivityFinisher(int token, WeakReference activityRef, int requestCode) {
        this.token = token;
        this.activityRef = activityRef;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        // A newer round changes rearmCount, and a rearmSince of zero means no round is open.
        if (this.token == ActivationGuard.sReArmRequestCode && ActivationGuard.sReArmSinceMs != 0) {
            Activity activity = (Activity) this.activityRef.get();
            // When the weakly held activity is gone or destroyed, finishing is skipped. Any
            // exception from finishActivity is swallowed, so endAdminRearm still runs.
            if (activity != null && !activity.isDestroyed()) {
                try {
                    activity.finishActivity(this.requestCode);
                } catch (Throwable th) {
                }
            }
            ActivationGuard.endAdminRearm("the activation screen was still open after 45 s \u2014 closed by the app");
        }
    }
}
