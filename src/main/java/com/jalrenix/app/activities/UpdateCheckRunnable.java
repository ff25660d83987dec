/*
 * Posted task that decides whether to bring up the update-required screen again. Both modes stop
 * when the screen was shown recently and both require AppUpdateManager.canPromptTap(). Mode 0
 * reschedules itself three seconds later while the device is busy and limits launches through the
 * shared static lastCheckTime. The other mode launches only if the device isn't busy and simply
 * stamps lastCheckTime.
 */
package com.jalrenix.app.activities;

import android.content.Intent;

import com.jalrenix.app.utils.AppUpdateManager;

/**
 * Cooldown-safe re-check of update availability; starts activity when still applicable.
 */
public final class UpdateCheckRunnable implements Runnable {
    public final int action;
    public final UpdateRequiredActivity activity;

    public UpdateCheckRunnable(UpdateRequiredActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (action == 0) {
            if (UpdateRequiredActivity.wasShownRecently()) return;
            AppUpdateManager updateManager = new AppUpdateManager(activity.getApplicationContext());
            if (updateManager.canPromptTap()) {
                if (updateManager.isDeviceBusy()) {
                    // Removing before re-posting keeps at most one pending showRunnable, so
                    // repeated busy checks don't pile up callbacks.
                    activity.handler.removeCallbacks(activity.showRunnable);
                    activity.handler.postDelayed(activity.showRunnable, 3000);
                    return;
                }
                long nowT = System.currentTimeMillis();
                // At most one launch per 1500 ms: with lastCheckTime at 10,000, a run at 11,000 is
                // skipped, and one at 11,600 launches and stores 11,600.
                if (nowT - UpdateRequiredActivity.lastCheckTime >= 1500) {
                    UpdateRequiredActivity.lastCheckTime = (nowT);
                    Intent updateIntent = new Intent(activity.getApplicationContext(), UpdateRequiredActivity.class);
                    // NEW_TASK is required because the application context starts the activity;
                    // SINGLE_TOP and REORDER_TO_FRONT reuse an existing instance instead of
                    // stacking another.
                    updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.getApplicationContext().startActivity(updateIntent);
                }
            }
        } else {
            if (UpdateRequiredActivity.wasShownRecently()) return;
            AppUpdateManager updateManager = new AppUpdateManager(activity.getApplicationContext());
            if (updateManager.canPromptTap() && !updateManager.isDeviceBusy()) {
                // This path stamps lastCheckTime without checking the 1500 ms window, so it also
                // pushes back the next mode-0 launch.
                UpdateRequiredActivity.lastCheckTime = (System.currentTimeMillis());
                Intent updateIntent = new Intent(activity.getApplicationContext(), UpdateRequiredActivity.class);
                updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.getApplicationContext().startActivity(updateIntent);
            }
        }
    }
}
