/*
 * Stand-in for Google Sign-In's GoogleSignIn entry point (the sign-in service is not available
 * here). getClient gives a client whose sign-in intent leads nowhere, and no intent ever carries
 * a signed-in account, so getSignedInAccountFromIntent gives a Task failed with an ApiException.
 * GoogleSignInOptions and GoogleSignInAccount are the real play-services-base classes.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        source.setException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED,
                "Google Sign-In is not available on this device")));
        return source.getTask();
    }
}
