/*
 * Stand-in for the Realtime Database's server side, as the server stand-ins (backend.DatabaseRest,
 * backend.ParentContactFunction) see it: a read of the process's one in-memory tree (see Tree)
 * without a listener, from any thread. They write through DatabaseReference, so listeners fire.
 */
package com.google.firebase.database;

public final class DatabaseStore {

    private DatabaseStore() {
    }

    /**
     * The value at the slash-separated path as getValue() gives it (Map, List, String, Boolean,
     * Long or Double), or null when there is none. A path with a key the database forbids throws
     * DatabaseException.
     */
    public static Object read(String path) {
        return Mapper.toPlain(Tree.read(Tree.path("", path)));
    }
}
