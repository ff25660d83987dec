/*
 * Stand-in for Firebase Auth's FirebaseAuthException: the failure a Firebase Auth Task carries,
 * with an error code such as ERROR_EMAIL_ALREADY_IN_USE, ERROR_WEAK_PASSWORD, ERROR_INVALID_EMAIL,
 * ERROR_USER_NOT_FOUND, ERROR_WRONG_PASSWORD or ERROR_INVALID_CUSTOM_TOKEN, and a readable message.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
