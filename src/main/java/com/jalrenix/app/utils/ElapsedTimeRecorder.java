/*
 * Stores in CallFlowState the time elapsed since startedAt as lastGrantDurationMs, stores the current
 * elapsedRealtime as grantEndedAt, and resets lastGuardAt to 0. startedAt must come from
 * SystemClock.elapsedRealtime for the difference to make sense.
 */
package com.jalrenix.app.utils;

import android.os.SystemClock;

public final class ElapsedTimeRecorder implements Runnable {
    public final long startedAt;

    public ElapsedTimeRecorder(long startedAt) {
        this.startedAt = startedAt;
    }

    @Override
    public final void run() {
        final long now = SystemClock.elapsedRealtime();
        final long duration = now - startedAt;
        CallFlowState.lastGrantDurationMs = duration;
        CallFlowState.grantEndedAt = now;
        CallFlowState.lastGuardAt = 0L;
    }
}
