/*
 * Receives the result of a Firebase ID-token request and either starts the REST existence check or
 * falls back. A null result or an empty token posts the fallback to the handler. Otherwise a new
 * thread named child-record-verify runs a mode 1 ChildVerifyTask, which posts its own result back
 * to the same handler.
 */
package com.jalrenix.app.utils;

import android.os.Handler;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.GetTokenResult;

public final class TokenSuccessListener implements OnSuccessListener {
    public final Handler handler;
    /**
     * The constructor accepts only a ChildVerifyTask here, so the fallback is itself one of the
     * verifier's steps.
     */
    public final Runnable fallback;
    public final String childId;
    public final com.google.firebase.remoteconfig.internal.SettleOnceGate configDispatcher;
    public final ChildRecordCallback callback;

    public TokenSuccessListener(Handler handler, ChildVerifyTask fallback, String childId,
                                 com.google.firebase.remoteconfig.internal.SettleOnceGate configDispatcher, ChildRecordCallback callback) {
        this.handler = handler;
        this.fallback = fallback;
        this.childId = childId;
        this.configDispatcher = configDispatcher;
        this.callback = callback;
    }

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public final void onSuccess(Object tokenResult) {
        String token;
        GetTokenResult result = (GetTokenResult) tokenResult;
        if (result != null) {
            token = result.getToken();
        } else {
            token = null;
        }
        if (token == null || token.isEmpty()) {
            handler.post(fallback);
            return;
        }
        // A separate thread is used because the REST check blocks on network I/O for up to 8
        // seconds per phase.
        Thread thread = new Thread(new ChildVerifyTask(childId, token, handler, fallback, configDispatcher, callback), "child-record-verify");
        thread.start();
    }
}
