/*
 * Handles the update-required screen's buttons. Action 0 is the install path: it stamps
 * lastShownTime, marks the screen as dismissed, runs an AppUpdateTask in mode 2 on
 * AppUpdateManager's background executor and closes. Any other action is the skip path. It runs
 * only if the screen wasn't already dismissed, and it records a per-version skip count capped at 3
 * before closing.
 */
package com.jalrenix.app.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.jalrenix.app.utils.AppUpdateManager;
import com.jalrenix.app.utils.AppUpdateTask;

/**
 * Install and later/skip controls on the update-required screen.
 */
public final class UpdateRequiredClickListener implements View.OnClickListener {
    public final int action;
    public final UpdateRequiredActivity activity;

    public UpdateRequiredClickListener(UpdateRequiredActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (action == 0) {
            UpdateRequiredActivity.lastShownTime = (System.currentTimeMillis());
            activity.dismissedByUser = true;
            AppUpdateManager updateManager = new AppUpdateManager(activity);
            AppUpdateTask promptTask = new AppUpdateTask(updateManager, 2);
            // The update task runs on the executor rather than the UI thread, so finish() follows
            // without waiting for it.
            AppUpdateManager.backgroundExecutor.execute(promptTask);
            activity.finish();
        } else if (!activity.dismissedByUser) {
            SharedPreferences prefs = activity.getApplicationContext()
                    .getSharedPreferences("com.jalrenix.app.update_prefs", Context.MODE_PRIVATE);
            int    priorVersion = prefs.getInt("skip_version", -1);
            int    priorCount   = prefs.getInt("skip_count", 0);
            int newSkipCount = 1;
            // The count continues only for the same verified version. For example stored
            // skip_version 42 with count 2 and verifiedCode 42 gives 3, while a new version or a
            // verifiedCode of 0 restarts at 1.
            if (activity.verifiedCode > 0 && priorVersion == activity.verifiedCode) {
                int legacy = Math.max(0, Math.min(priorCount, 3));
                newSkipCount = legacy + 1;
            }
            // Clamped so the stored count stays within 1 to 3; a stored 3 for the same version
            // stays 3.
            newSkipCount = Math.min(newSkipCount, 3);
            // The skip record is written before finish() so it is on disk when the activity goes
            // away.
            prefs.edit()
                    .putInt("skip_version", activity.verifiedCode)
                    .putInt("skip_count",   newSkipCount)
                    .putLong("skip_at",     System.currentTimeMillis())
                    .commit(); // commit() writes synchronously
            Log.w("UpdateRequiredActivity",
                    "Update v" + activity.verifiedCode + " skipped (" + newSkipCount + "/3). Next popup in 2 hours.");
            activity.dismissedByUser = (true);
            activity.finish();
        }
    }
}
