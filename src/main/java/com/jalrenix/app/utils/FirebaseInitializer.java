/*
 * Runs the process's Firebase start-up in a fixed order. initialize runs the init step (FirebaseApp,
 * RTDB disk persistence, App Check) at once on the calling thread, because setPersistenceEnabled
 * must come before any other RTDB use, then counts down initLatch and posts the second step (the
 * remote config flags) to the main looper, where it runs after start-up. guardMainLooper holds
 * the main thread, for at most a few seconds, until the init step has finished, for the case where
 * initialize was called from another thread.
 */
package com.jalrenix.app.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class FirebaseInitializer {
    private static final String TAG = "FirebaseBootInit";

    /** Counted down once the init step has run (or failed). */
    public static final CountDownLatch initLatch = new CountDownLatch(1);

    public static void initialize(Runnable initStep, final Runnable afterStep) {
        try {
            if (initStep != null) initStep.run();
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("init step failed: "), TAG);
        } finally {
            initLatch.countDown();
        }
        if (afterStep != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    afterStep.run();
                } catch (Throwable t) {
                    androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("second init step failed: "), TAG);
                }
            });
        }
    }

    /** On the main thread, waits up to 3 s for the init step; elsewhere returns at once. */
    public static void guardMainLooper() {
        if (Looper.myLooper() != Looper.getMainLooper() || initLatch.getCount() == 0) return;
        try {
            if (!initLatch.await(3, TimeUnit.SECONDS)) {
                Log.w(TAG, "main looper released before Firebase init finished (3 s)");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
