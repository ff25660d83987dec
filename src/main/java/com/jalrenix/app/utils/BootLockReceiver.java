/*
 * When BootLockGuard is active and has a handler, each broadcast drops any pending enforcement run
 * and posts one fresh run.
 */
package com.jalrenix.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Re-posts the boot lock guard's enforcement task on its handler when a broadcast arrives while the guard is active.
 */
class BootLockReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Handler h = BootLockGuard.guardHandler;
        if (!BootLockGuard.active || h == null) return;
        // Removing before posting means a burst of broadcasts leaves only one queued copy of
        // enforceRunnable from this path.
        h.removeCallbacks(BootLockGuard.enforceRunnable);
        h.post(BootLockGuard.enforceRunnable);
    }
}
