/*
 * Success of an FCM token write: kind 0 the child's own token (users/childs/<uid>/fcmToken), kind
 * 1 the parent's token found by email (users/parents/<uid>/fcmToken).
 */
package com.jalrenix.app.services;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.jalrenix.app.utils.AppHealthUtils;

public final class SosMessageAckListener implements OnSuccessListener {
    public final String uid;
    public final int kind;

    public SosMessageAckListener(String uid, int kind) {
        this.uid = uid;
        this.kind = kind;
    }

    @Override
    public final void onSuccess(Object result) {
        Log.w("SosFCMService", (kind == 0 ? "child" : "parent") + " FCM token saved for "
                + AppHealthUtils.describeUid(uid));
    }
}
