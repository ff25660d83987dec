/*
 * Stand-in for Firebase Auth's AuthCredential: a provider's sign-in proof, passed to
 * FirebaseAuth.signInWithCredential. Only GoogleAuthProvider makes them here.
 */
package com.google.firebase.auth;

public class AuthCredential {
    /** The provider id, e.g. "google.com". */
    final String provider;
    final String idToken;
    final String accessToken;

    AuthCredential(String provider, String idToken, String accessToken) {
        this.provider = provider;
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
