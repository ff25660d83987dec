/*
 * Stand-in for Firebase Realtime Database's ValueEventListener: told the whole value at a
 * reference or query, once on attach and again after every write that changes it.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
