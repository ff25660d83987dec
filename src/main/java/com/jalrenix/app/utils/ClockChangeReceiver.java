/*
 * Passes each clock-change broadcast's action to BootLockGuard.checkClockChange, using the context
 * captured at construction. Any throwable is logged and swallowed, so the receiver never fails.
 */
package com.jalrenix.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Forwards clock change broadcasts to {@link BootLockGuard#checkClockChange}; failures are logged, never thrown.
 */
class ClockChangeReceiver extends BroadcastReceiver {

    public final Context context;

    public ClockChangeReceiver(Context context) {
        this.context = context;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            // The stored context is passed, not the one delivered with the broadcast; a null
            // intent yields a null action.
            BootLockGuard.onClockEvent(this.context,
                    intent != null ? intent.getAction() : null);
        } catch (Throwable t) {
            Log.w("ClockChangeWatcher", "clock event handling failed: " + t.getMessage());
        }
    }
}
