/*
 * Stand-in for Firebase Auth's GoogleAuthProvider: wraps a Google ID token (and access token) as
 * an AuthCredential. No Google token can be checked here, so FirebaseAuth rejects it.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken, accessToken);
    }
}
