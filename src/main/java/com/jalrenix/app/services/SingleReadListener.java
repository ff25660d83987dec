/*
 * Turns a one-time database read into a Task: the snapshot completes the task, a cancelled read
 * fails it with the read's error.
 */
package com.jalrenix.app.services;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public final class SingleReadListener implements ValueEventListener {
    public final TaskCompletionSource<DataSnapshot> source;

    public SingleReadListener(TaskCompletionSource<DataSnapshot> source) {
        this.source = source;
    }

    @Override
    public final void onDataChange(DataSnapshot snapshot) {
        source.trySetResult(snapshot);
    }

    @Override
    public final void onCancelled(DatabaseError error) {
        source.trySetException(new Exception(error.getMessage()));
    }
}
