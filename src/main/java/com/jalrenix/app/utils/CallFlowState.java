/*
 * Process-wide state of a permitted call flow (the child calling or answering from a lock or block
 * screen). callFlowActive is set by the call screens while a call flow runs. When a phone grant
 * ends, ElapsedTimeRecorder stamps grantEndedAt (the elapsed time it ended) and lastGrantDurationMs
 * (how long it lasted) and clears lastGuardAt; for GRANT_TAIL_MS after that the grant still counts
 * as live, so a protection screen does not jump over the call UI that is closing. enforceNow ends
 * the flow and runs the boot enforcement at once; for GUARD_WINDOW_MS after it enforcement counts
 * as active and repair prompts wait.
 */
package com.jalrenix.app.utils;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public abstract class CallFlowState {
    public static final long GRANT_TAIL_MS = 8000L;
    public static final long GUARD_WINDOW_MS = 5000L;

    public static volatile boolean callFlowActive;
    /** Length in ms of the last phone grant. */
    public static volatile long lastGrantDurationMs;
    /** elapsedRealtime at which the last phone grant ended; 0 for none. */
    public static volatile long grantEndedAt;
    /** elapsedRealtime of the last enforceNow; 0 for none. */
    public static volatile long lastGuardAt;

    /** True while a call flow runs or a phone grant ended less than GRANT_TAIL_MS ago. */
    public static boolean isPhoneGrantLive() {
        if (callFlowActive) return true;
        long end = grantEndedAt;
        long now = SystemClock.elapsedRealtime();
        return end > 0L && now >= end && now - end < GRANT_TAIL_MS;
    }

    /** True while a call flow runs or enforcement was re-applied less than GUARD_WINDOW_MS ago. */
    public static boolean isEnforcementActive() {
        if (callFlowActive) return true;
        long at = lastGuardAt;
        long now = SystemClock.elapsedRealtime();
        return at > 0L && now >= at && now - at < GUARD_WINDOW_MS;
    }

    /** Ends the call flow and re-applies enforcement at once. */
    public static void enforceNow(Context context, int source, String reason) {
        callFlowActive = false;
        grantEndedAt = 0L;
        lastGuardAt = SystemClock.elapsedRealtime();
        Log.w("CallFlowState", "call flow ended (" + reason + ", source " + source + ") \u2014 enforcing now");
        BootEnforcer.requestEnforce(context, "call_flow_end:" + reason);
    }
}
