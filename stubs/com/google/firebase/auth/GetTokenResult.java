/*
 * Stand-in for Firebase Auth's GetTokenResult: the ID token string that FirebaseUser.getIdToken
 * gives, bound to the user's uid and signed by AccountStore.
 */
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
