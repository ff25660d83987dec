/*
 * Stores in CallFlowState the time elapsed since startedAt as earliestDeadline, stores the current
 * elapsedRealtime as pendingDeadline, and resets lastGuardAt to 0. startedAt must come from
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
        final long entryMs = startedAt;
        final long curMs = SystemClock.elapsedRealtime();
        final long dur = curMs - entryMs;
        CallFlowState.earliestDeadline = dur;
        CallFlowState.pendingDeadline = curMs;
        CallFlowState.lastGuardAt = 0L;
    }
}
