/*
 * Handles a cancelled database read on the handler's thread. It sets the shared cancelled flag,
 * keeps the error code and message for the caller, and logs them. While a notification is still
 * pending, it dispatches a BackgroundTask of kind 6 carrying the callback and the error.
 */
package com.jalrenix.app.utils;

import com.google.firebase.database.DatabaseError;
import com.jalrenix.app.services.BackgroundTask;

import logging.AppLog;

public final class CancelledReadTask implements Runnable {
    public final boolean[] cancelled;
    public final String[] errorMessage;
    public final DatabaseError error;
    public final String childId;
    public final boolean[] notifyPending;
    public final com.google.firebase.remoteconfig.internal.SettleOnceGate dispatcher;
    public final ChildRecordCallback callback;

    public CancelledReadTask(boolean[] cancelled, String[] errorMessage, DatabaseError error, String childId, boolean[] notifyPending, com.google.firebase.remoteconfig.internal.SettleOnceGate dispatcher, ChildRecordCallback callback) {
        this.cancelled = cancelled;
        this.errorMessage = errorMessage;
        this.error = error;
        this.childId = childId;
        this.notifyPending = notifyPending;
        this.dispatcher = dispatcher;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // These one-element arrays are shared with ChildRecordListener and whoever built it, so
        // writes here are visible to that owner.
        this.cancelled[0] = true;
        // Error text is stored as code, a space, then message, for example "-3 Permission denied".
        this.errorMessage[0] = this.error.getCode() + " " + this.error.getMessage();
        AppLog.logAppended(new StringBuilder("SDK: read cancelled for ").append(AppHealthUtils.describeUid(this.childId)).append(": "), this.errorMessage[0], "ChildRecordVerifier");
        // notifyPending is only read here and never cleared, so the decision to notify stays with
        // the owner of the array.
        if (this.notifyPending[0]) {
            this.dispatcher.settle(new BackgroundTask(6, this.callback, this.error));
        }
    }
}
