/*
 * Failure of the ID-token request of the child-record check (kind 2): the REST check still runs,
 * posted to the check's handler, and falls back to the SDK result on its own.
 */
package com.jalrenix.app.services;

import android.os.Handler;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public final class ChildRecordFailureListener implements OnFailureListener {
    public final int kind;
    public final Handler handler;
    public final Runnable restCheck;

    public ChildRecordFailureListener(int kind, Handler handler, Runnable restCheck) {
        this.kind = kind;
        this.handler = handler;
        this.restCheck = restCheck;
    }

    @Override
    public final void onFailure(Exception e) {
        Log.w("ChildRecordVerifier", "REST: ID token unavailable (" + e.getMessage() + ") \u2014 SDK result decides");
        handler.post(restCheck);
    }
}
