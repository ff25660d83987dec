/*
 * Stand-in for Firebase Auth's FirebaseUser: a view of one account in AccountStore. Its calls
 * return Tasks completed before they return (see FirebaseAuth). Accounts made here have no
 * profile name or photo (only a provider profile would give them one, and the Google Sign-In
 * stand-in's accounts carry neither), so getDisplayName and getPhotoUrl give null.
 */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final AccountStore.Account account;

    FirebaseUser(AccountStore.Account account) {
        this.account = account;
    }

    public String getUid() {
        return account.uid;
    }

    public String getEmail() {
        synchronized (AccountStore.LOCK) {
            return account.email;
        }
    }

    public String getDisplayName() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public boolean isEmailVerified() {
        synchronized (AccountStore.LOCK) {
            return account.emailVerified;
        }
    }

    /** Marks a verification as pending; nothing here sends a mail or confirms it. */
    public Task<Void> sendEmailVerification() {
        synchronized (AccountStore.LOCK) {
            if (account.deleted) return userGone();
            if (account.email == null) {
                return FirebaseAuth.failed("ERROR_INVALID_EMAIL", "This account has no email address.");
            }
            account.verificationPending = true;
            return FirebaseAuth.succeeded(null);
        }
    }

    public Task<Void> updatePassword(String password) {
        synchronized (AccountStore.LOCK) {
            if (account.deleted) return userGone();
            if (password == null || password.length() < AccountStore.MIN_PASSWORD_LENGTH) {
                return FirebaseAuth.failed("ERROR_WEAK_PASSWORD",
                        "The password is too weak: it must be at least 6 characters.");
            }
            AccountStore.setPassword(account, password);
            return FirebaseAuth.succeeded(null);
        }
    }

    /** A token naming this uid, reused until it is an hour old unless forceRefresh is set. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        synchronized (AccountStore.LOCK) {
            if (account.deleted) return userGone();
            return FirebaseAuth.succeeded(new GetTokenResult(AccountStore.idToken(account, forceRefresh)));
        }
    }

    /** Removes the account and signs it out of every FirebaseAuth instance. */
    public Task<Void> delete() {
        synchronized (AccountStore.LOCK) {
            if (account.deleted) return userGone();
            AccountStore.remove(account);
            FirebaseAuth.signOutUid(account.uid);
            return FirebaseAuth.succeeded(null);
        }
    }

    private static <T> Task<T> userGone() {
        return FirebaseAuth.failed("ERROR_USER_NOT_FOUND", "This account has been deleted.");
    }
}
