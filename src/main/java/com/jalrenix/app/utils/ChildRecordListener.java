/*
 * Listens for a single child record read and moves both outcomes onto the given Handler's thread.
 * A cancel becomes a CancelledReadTask and a data change becomes a ChildRecordVerifyTask. Both
 * tasks get the same shared one-element arrays, so the flags they set are visible to each other
 * and to the code that built this listener.
 */
package com.jalrenix.app.utils;

import android.os.Handler;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public final class ChildRecordListener implements ValueEventListener {
    public final Handler handler;
    public final String childId;
    public final com.google.firebase.remoteconfig.internal.SettleOnceGate dispatcher;
    public final ChildRecordCallback callback;
    public final boolean[] received;
    public final boolean[] notifyPending;
    public final boolean[] cancelled;
    public final String[] errorMessage;

    public ChildRecordListener(Handler handler, String childId, com.google.firebase.remoteconfig.internal.SettleOnceGate dispatcher, ChildRecordCallback callback, boolean[] received, boolean[] notifyPending, boolean[] cancelled, String[] errorMessage) {
        this.handler = handler;
        this.childId = childId;
        this.dispatcher = dispatcher;
        this.callback = callback;
        this.received = received;
        this.notifyPending = notifyPending;
        this.cancelled = cancelled;
        this.errorMessage = errorMessage;
    }

    @Override // com.google.firebase.database.ValueEventListener
    public final void onCancelled(DatabaseError databaseError) {
        // Posting runs the handling in order with other work on the handler's thread rather than
        // inside the listener callback.
        this.handler.post(new CancelledReadTask(this.cancelled, this.errorMessage, databaseError, this.childId, this.notifyPending, this.dispatcher, this.callback));
    }

    @Override // com.google.firebase.database.ValueEventListener
    public final void onDataChange(DataSnapshot dataSnapshot) {
        // The snapshot, received and notifyPending go to the verifier. cancelled and errorMessage
        // are not passed on this path.
        this.handler.post(new ChildVerifyTask(dataSnapshot, this.childId, this.dispatcher, this.callback, this.received, this.notifyPending));
    }
}
