/*
 * Wraps a ValueEventListener so that a cancelled query gets a BackgroundTask posted after an
 * exponential backoff, which the log describes as re-attaching. Any data event resets the backoff.
 * The counter is a shared int array, and errors thrown by the delegate are caught here.
 */
package com.jalrenix.app.services;

import android.util.Log;

import app.background.BackgroundTask;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public final class SelfHealingValueListener implements ValueEventListener {
    public final MainForegroundService service;
    public final int[] failureCounts;
    public final ValueEventListener delegate;
    public final Query query;

    public SelfHealingValueListener(Query query, ValueEventListener delegate, MainForegroundService service, int[] errorCount) {
        this.service = service;
        this.failureCounts = errorCount;
        this.delegate = delegate;
        this.query = query;
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
        try {
            this.delegate.onCancelled(databaseError);
        } catch (Throwable throwable) {
        }

        int[] errorCount = this.failureCounts;

        // The delay doubles from 2 s per failure: counts 0 to 4 give 2, 4, 8, 16 and 32 s, and 5
        // or more would give 64 s, clipped to 60 s.
        long delayMillis = Math.min(60000L, 2000L << Math.min(errorCount[0], 5));
        ++errorCount[0];
        Log.w("MainServiceTAG", "self-healing listener cancelled (" + databaseError.getMessage() + ") — re-attaching in " + delayMillis / 1000L + "s");

        this.service.retryHandler.postDelayed(new BackgroundTask(this, this.query, this.delegate, errorCount, 8), delayMillis);
    }

    @Override
    public final void onDataChange(DataSnapshot dataSnapshot) {
        int[] errorCount = this.failureCounts;
        // A successful snapshot resets the counter, so the next cancellation waits 2 s again.
        errorCount[0] = 0;
        try {
            this.delegate.onDataChange(dataSnapshot);
        } catch (Throwable throwable) {

            Log.e("MainServiceTAG", "self-healing listener onDataChange failed", throwable);
        }
    }
}
