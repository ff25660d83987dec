/*
 * Stand-in for Firebase Auth's GoogleAuthProvider: wraps a Google ID token (and access token) as
 * an AuthCredential. FirebaseAuth accepts the ID tokens the Google Sign-In stand-in hands out.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken, accessToken);
    }
}
