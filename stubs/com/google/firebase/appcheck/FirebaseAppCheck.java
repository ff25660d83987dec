/*
 * Stand-in for Firebase App Check's FirebaseAppCheck: one instance per process. Once a provider
 * factory is installed it issues random opaque tokens valid for one hour, and hands out the cached
 * one until it expires or a refresh is forced; with no factory installed the token request fails.
 * Tasks complete at once; their listeners run as Task listeners do.
 */
package com.google.firebase.appcheck;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.UUID;

public class FirebaseAppCheck {

    private static final long TOKEN_LIFETIME_MILLIS = 60L * 60 * 1000;

    private static FirebaseAppCheck instance;

    private AppCheckProviderFactory factory;
    /** The last token issued; dropped when another factory is installed. */
    private AppCheckToken cachedToken;

    FirebaseAppCheck() {
    }

    public static synchronized FirebaseAppCheck getInstance() {
        if (instance == null) {
            instance = new FirebaseAppCheck();
        }
        return instance;
    }

    public synchronized void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
        this.factory = factory;
        this.cachedToken = null;
    }

    public synchronized Task<AppCheckToken> getAppCheckToken(boolean forceRefresh) {
        if (factory == null) {
            return Tasks.forException(new FirebaseException("No AppCheckProvider installed."));
        }
        long now = System.currentTimeMillis();
        if (forceRefresh || cachedToken == null || cachedToken.expireTimeMillis <= now) {
            cachedToken = new AppCheckToken(UUID.randomUUID().toString(), now + TOKEN_LIFETIME_MILLIS);
        }
        return Tasks.forResult(cachedToken);
    }
}
