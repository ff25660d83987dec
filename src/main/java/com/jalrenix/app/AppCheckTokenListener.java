/*
 * OnSuccessListener whose kind decides how the result is cast: kind 0, which initFirebase
 * registers for the eager App Check token fetch, treats it as an AppCheckToken, and any other kind
 * as a GetTokenResult; a result of the other type throws ClassCastException.
 */
package com.jalrenix.app;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.appcheck.AppCheckToken;
import com.google.firebase.auth.GetTokenResult;

public final class AppCheckTokenListener implements OnSuccessListener {

    public final int kind;

    public AppCheckTokenListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onSuccess(Object result) {
        switch (kind) {
            case 0:
                AppCheckToken appCheckToken = (AppCheckToken) result;
                return;
            default:
                GetTokenResult getTokenResult = (GetTokenResult) result;
                return;
        }
    }
}
