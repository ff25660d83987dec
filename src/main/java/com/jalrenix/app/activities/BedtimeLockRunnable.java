/*
 * Posted task with three jobs on the bedtime lock activity, chosen by action. It removes the
 * incoming-call view, stops keeping the screen on, or rebuilds the lock. The rebuild removes the
 * overlay, shows the bedtime section, sets the static visible flag and adds touch shields.
 */
package com.jalrenix.app.activities;

import android.view.WindowManager;

/**
 * Deferred incoming-call UI removal and lock-overlay rebuild tasks.
 */
public final class BedtimeLockRunnable implements Runnable {
    public final int action;
    public final BedtimeLockActivity activity;

    public BedtimeLockRunnable(BedtimeLockActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (action == 0) {
            activity.removeIncomingCallView();
        } else if (action == 1) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.removeLockOverlay();
            activity.showBedtimeSection();
            BedtimeLockActivity.visible = (true);
            activity.addTouchShields();
        }
    }
}
