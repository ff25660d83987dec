/*
 * The 20 s timeout of the child-record check (kind 2): marks the check timed out and settles it
 * once with an onError("timeout") to the callback.
 */
package com.jalrenix.app.services;

import android.util.Log;

import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.CallbackDispatch;
import com.jalrenix.app.utils.ChildRecordCallback;

public final class ChildRecordCheckTimeout implements Runnable {
    public final boolean[] timedOut;
    public final String childId;
    public final com.google.firebase.remoteconfig.internal.SettleOnceGate settle;
    public final ChildRecordCallback callback;
    public final long timeoutMs;
    public final int kind;

    public ChildRecordCheckTimeout(boolean[] timedOut, String childId, com.google.firebase.remoteconfig.internal.SettleOnceGate settle,
                                   ChildRecordCallback callback, long timeoutMs, int kind) {
        this.timedOut = timedOut;
        this.childId = childId;
        this.settle = settle;
        this.callback = callback;
        this.timeoutMs = timeoutMs;
        this.kind = kind;
    }

    @Override
    public final void run() {
        timedOut[0] = true;
        Log.w("ChildRecordVerifier", "no answer for " + AppHealthUtils.describeUid(childId) + " within "
                + timeoutMs / 1000L + " s");
        settle.settle(new CallbackDispatch(callback, 1));
    }
}
