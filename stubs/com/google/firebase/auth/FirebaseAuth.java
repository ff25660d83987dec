/*
 * Stand-in for Firebase Auth's FirebaseAuth. One instance per FirebaseApp name, each with its own
 * signed-in user, all over the one AccountStore of the process: so a second FirebaseApp (the
 * add-child dialog's "Secondary") can create and hold a child account while the default instance
 * keeps the parent signed in. getInstance() does not need the default FirebaseApp to be
 * initialised; it is the instance of the default app's name.
 *
 * Every call that the real service answers asynchronously returns a Task completed through a
 * TaskCompletionSource before the call returns; play-services-tasks delivers its listeners on the
 * main thread. Failures carry a FirebaseAuthException with an
 * ERROR_... code.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final Map<String, FirebaseAuth> instances = new HashMap<>();

    /** The signed-in user of this instance, or null; guarded by AccountStore.LOCK. */
    private FirebaseUser currentUser;
    /** Language for the mails the service would send; kept only. */
    private volatile String languageCode;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return forAppName(FirebaseApp.DEFAULT_APP_NAME);
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        return forAppName(app.getName());
    }

    private static FirebaseAuth forAppName(String name) {
        synchronized (AccountStore.LOCK) {
            FirebaseAuth auth = instances.get(name);
            if (auth == null) {
                auth = new FirebaseAuth();
                instances.put(name, auth);
            }
            return auth;
        }
    }

    public FirebaseUser getCurrentUser() {
        synchronized (AccountStore.LOCK) {
            return currentUser;
        }
    }

    public String getUid() {
        FirebaseUser user = getCurrentUser();
        return user == null ? null : user.getUid();
    }

    public void signOut() {
        synchronized (AccountStore.LOCK) {
            currentUser = null;
        }
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        synchronized (AccountStore.LOCK) {
            if (!AccountStore.isValidEmail(email)) {
                return failed("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
            }
            if (password == null || password.length() < AccountStore.MIN_PASSWORD_LENGTH) {
                return failed("ERROR_WEAK_PASSWORD",
                        "The password is too weak: it must be at least 6 characters.");
            }
            if (AccountStore.findByEmail(email) != null) {
                return failed("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account.");
            }
            return signedIn(AccountStore.create(email, password));
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        synchronized (AccountStore.LOCK) {
            if (!AccountStore.isValidEmail(email)) {
                return failed("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
            }
            AccountStore.Account account = AccountStore.findByEmail(email);
            if (account == null) {
                return failed("ERROR_USER_NOT_FOUND",
                        "There is no account with this email address.");
            }
            if (password == null || !AccountStore.checkPassword(account, password)) {
                return failed("ERROR_WRONG_PASSWORD", "The password is wrong.");
            }
            return signedIn(account);
        }
    }

    /**
     * Accepts only tokens from AccountStore.mintCustomToken (the pairing server's); signs in the
     * account of the uid the token names, creating it if it does not exist.
     */
    public Task<AuthResult> signInWithCustomToken(String token) {
        synchronized (AccountStore.LOCK) {
            String[] fields = AccountStore.readCustomToken(token);
            if (fields == null) {
                return failed("ERROR_INVALID_CUSTOM_TOKEN",
                        "The custom token is malformed, expired or not signed here.");
            }
            AccountStore.Account account = AccountStore.findByUid(fields[0]);
            if (account == null) account = AccountStore.createWithUid(fields[0], fields[1]);
            return signedIn(account);
        }
    }

    /**
     * Accepts a google.com credential whose ID token the Google Sign-In stand-in minted
     * (AccountStore.mintGoogleIdToken): signs in the account with that email, making it (with no
     * password) if there is none. Google has checked the address, so the email counts as verified.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        synchronized (AccountStore.LOCK) {
            String email = "google.com".equals(credential.provider)
                    ? AccountStore.readGoogleIdToken(credential.idToken) : null;
            if (email == null) {
                return failed("ERROR_INVALID_CREDENTIAL",
                        "The supplied auth credential is malformed or has expired.");
            }
            AccountStore.Account account = AccountStore.findByEmail(email);
            if (account == null) account = AccountStore.createForProvider(email);
            account.emailVerified = true;
            return signedIn(account);
        }
    }

    /** Checks that the account exists; there is no mail to send here. */
    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (AccountStore.LOCK) {
            if (!AccountStore.isValidEmail(email)) {
                return failed("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
            }
            if (AccountStore.findByEmail(email) == null) {
                return failed("ERROR_USER_NOT_FOUND",
                        "There is no account with this email address.");
            }
            return succeeded(null);
        }
    }

    /** Signs out every instance whose user has this uid (all instances when uid is null). */
    static void signOutUid(String uid) {
        synchronized (AccountStore.LOCK) {
            for (FirebaseAuth auth : instances.values()) {
                if (auth.currentUser != null
                        && (uid == null || uid.equals(auth.currentUser.getUid()))) {
                    auth.currentUser = null;
                }
            }
        }
    }

    private Task<AuthResult> signedIn(AccountStore.Account account) {
        currentUser = new FirebaseUser(account);
        return succeeded(new AuthResult(currentUser));
    }

    static <T> Task<T> succeeded(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    static <T> Task<T> failed(String errorCode, String message) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(new FirebaseAuthException(errorCode, message));
        return source.getTask();
    }
}
