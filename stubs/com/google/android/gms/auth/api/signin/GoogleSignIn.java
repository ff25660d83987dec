/*
 * Stand-in for Google Sign-In's GoogleSignIn entry point. getClient gives a client whose sign-in
 * intent names the device's Google account (see GoogleSignInClient). getSignedInAccountFromIntent
 * reads the result data: when it names an account, the Task gives that account with an ID token
 * minted by the Firebase Auth stand-in (so a GoogleAuthProvider credential made from it signs that
 * email in); with no data (the picker was backed out of) or no account on the device, it fails
 * with an ApiException. GoogleSignInOptions and GoogleSignInAccount are the real
 * play-services-base classes.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.AccountStore;

import java.util.HashSet;

public final class GoogleSignIn {
    /** How long the ID token is good for, in seconds (the Auth stand-in takes it for an hour). */
    private static final long TOKEN_LIFETIME_S = 3600L;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            source.setException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED,
                    data == null ? "Google sign-in was cancelled" : "No Google account on this device")));
            return source.getTask();
        }
        // GoogleSignInAccount's own factory: (id, idToken, email, displayName, givenName,
        // familyName, photoUrl, expiration in s, obfuscated id, granted scopes).
        String id = Integer.toHexString(email.toLowerCase().hashCode());
        source.setResult(GoogleSignInAccount.zab(id, AccountStore.mintGoogleIdToken(email), email,
                null, null, null, null, System.currentTimeMillis() / 1000L + TOKEN_LIFETIME_S, id,
                new HashSet<>()));
        return source.getTask();
    }
}
