/*
 * Stand-in for Firebase Realtime Database's DatabaseException: thrown for an invalid path or key,
 * a value that can't be written, or a value that can't be read into the requested type.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
