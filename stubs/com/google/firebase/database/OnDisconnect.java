/*
 * Stand-in for Firebase Realtime Database's OnDisconnect: writes the server would make when this
 * client's connection drops. The in-memory database never loses its connection in a run, so the
 * write is checked like any other and then never applied.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {

    OnDisconnect() {
    }

    public Task<Void> setValue(Object value) {
        Mapper.toTree(value);
        return Tasks.forResult(null);
    }
}
