/*
 * The app's own "settle once" gate for a child-record check, placed by the shrinker in this
 * library package. Several sources race to answer one check (the database listener, the REST read
 * and the 20 s timeout); the first one through settle() wins: the timeout is cancelled, the database
 * listener removed, and its result delivered. Later calls are dropped.
 */
package com.google.firebase.remoteconfig.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SettleOnceGate {
    /** Set by the first settle() call. */
    public final AtomicBoolean settled;
    /** The main-thread handler the timeout is posted on and results are delivered on. */
    public final Handler handler;
    /** One-slot holder of the pending timeout. */
    public final Runnable[] timeout;
    /** One-slot holder of the database listener to remove. */
    public final ValueEventListener[] listener;
    public final Query query;

    public SettleOnceGate(AtomicBoolean settled, Handler handler, Runnable[] timeout, ValueEventListener[] listener,
            Query query) {
        this.settled = settled;
        this.handler = handler;
        this.timeout = timeout;
        this.listener = listener;
        this.query = query;
    }

    /** Delivers result if the check has not been settled yet; otherwise drops it. */
    public final void settle(Runnable result) {
        if (!this.settled.compareAndSet(false, true)) {
            return;
        }
        Runnable pendingTimeout = this.timeout[0];
        if (pendingTimeout != null) {
            this.handler.removeCallbacks(pendingTimeout);
        }
        ValueEventListener pendingListener = this.listener[0];
        if (pendingListener != null) {
            this.query.removeEventListener(pendingListener);
        }
        if (Looper.myLooper() == this.handler.getLooper()) {
            result.run();
        } else {
            this.handler.post(result);
        }
    }
}
