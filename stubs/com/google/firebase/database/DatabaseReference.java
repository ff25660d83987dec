/*
 * Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory database
 * (see Tree). Writes apply at once, notify listeners on the main looper, and return an already
 * completed Task.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(Tree.path(path, pathString));
    }

    /** A child with a new unique key that sorts after every key pushed before it; nothing is written. */
    public DatabaseReference push() {
        return child(Tree.pushKey());
    }

    /** The last part of the path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Replaces the value here; null removes it. */
    public Task<Void> setValue(Object value) {
        return Tree.write(Collections.singletonMap(path, value));
    }

    /** Writes each value at its key, read as a path relative to here, all in one step. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) writes.put(Tree.path(path, e.getKey()), e.getValue());
        return Tree.write(writes);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }
}
