/*
 * Stand-in for Firebase Realtime Database's DatabaseError, handed to onCancelled. The in-memory
 * database has no rules and no network, so no path of this stand-in raises one.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
