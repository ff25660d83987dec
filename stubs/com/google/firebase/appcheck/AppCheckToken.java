/*
 * Stand-in for Firebase App Check's AppCheckToken: an opaque token string with the time it expires,
 * issued by FirebaseAppCheck.
 */
package com.google.firebase.appcheck;

public class AppCheckToken {

    final String token;
    /** Wall-clock time (ms) after which FirebaseAppCheck issues a new token. */
    final long expireTimeMillis;

    AppCheckToken(String token, long expireTimeMillis) {
        this.token = token;
        this.expireTimeMillis = expireTimeMillis;
    }
}
