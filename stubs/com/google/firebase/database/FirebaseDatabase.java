/*
 * Stand-in for Firebase Realtime Database's FirebaseDatabase: the entry point to the one
 * in-memory database of the process (see Tree), shared by every caller.
 */
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Tree.path("", path));
    }

    /** Accepted: the data lives in memory for the whole process either way. */
    public void setPersistenceEnabled(boolean enabled) {
    }
}
