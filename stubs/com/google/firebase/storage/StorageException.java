/*
 * Stand-in for Firebase Storage's StorageException: the failure of a storage task, here raised for
 * an object that does not exist or an upload whose source could not be read.
 */
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {

    StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
