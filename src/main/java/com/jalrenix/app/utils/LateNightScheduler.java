/*
 * Queues one late-night event increment for a child's daily report, then decides when the pending
 * counters are flushed. The increment is always stored first. The shared bucket fields, guarded by
 * LOCK, then choose between an immediate flush, one delayed flush, or nothing.
 */
package com.jalrenix.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.tasks.SecurityActionTask;

/**
 * Bumps wellbeingReports/daily/{date}/late_night_events.
 * Debounced per 15-min bucket: the first event of a bucket flushes at once, later ones
 * schedule a single flush just after the bucket ends.
 */
public abstract class LateNightScheduler {

    private static final long BUCKET_MS = 15L * 60L * 1000L;
    public static final Object LOCK = new Object();
    // MIN_VALUE = no bucket seen yet
    public static long lastBucket     = Long.MIN_VALUE;
    public static long scheduledBucket = Long.MIN_VALUE;

    public static void schedule(Context context, String childUid, String dateKey, long nowMs) {
        if (context == null || childUid == null || childUid.isEmpty()) return;
        if (dateKey == null || dateKey.isEmpty()) return;
        Context app = context.getApplicationContext();
        PendingIncrements.addPendingIncrement(app, "late_night_pending",
                "users/childs/" + childUid + "/wellbeingReports/daily/" + dateKey + "/late_night_events", 1L);

        long curBucket;
        boolean firstInBucket, needSchedule;
        synchronized (LOCK) {
            // Time is cut into 900,000 ms buckets, so nowMs 1,000,000 falls in bucket 1.
            curBucket      = nowMs / BUCKET_MS;
            firstInBucket  = curBucket != lastBucket;
            if (firstInBucket) lastBucket = curBucket;
            // Later events in the same bucket schedule at most one delayed flush. A third event
            // finds scheduledBucket already equal and does nothing.
            needSchedule   = !firstInBucket && scheduledBucket != curBucket;
            if (needSchedule) scheduledBucket = curBucket;
        }
        if (firstInBucket) {
            PendingIncrements.flushPendingIncrements(app, "late_night_pending");
        } else if (needSchedule) {
            // The delay lands 5 s past the bucket end. For nowMs 1,000,000 it is 1,800,000 -
            // 1,000,000 + 5,000 = 805,000 ms, after which SecurityActionTask action 11 runs on the
            // main looper.
            new Handler(Looper.getMainLooper()).postDelayed(
                    new SecurityActionTask(app, 11), (curBucket + 1L) * BUCKET_MS - nowMs + 5_000L);
        }
    }
}
