/*
 * Stand-in for Google Sign-In's GoogleSignInClient (the sign-in service is not available here):
 * its sign-in intent is addressed to the calling app under an action the app does not handle, so
 * it starts nothing useful, and the result always ends as a failed sign-in (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignInClient {
    /** The action of the sign-in intent; nothing on the device handles it. */
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.setPackage(activity.getPackageName());
        return intent;
    }
}
