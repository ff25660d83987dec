/*
 * Runnable wrapper that lets one AppUpdateManager step run on an executor or handler. The step is
 * chosen by the action given at construction.
 */
package com.jalrenix.app.utils;

import android.util.Log;

import com.jalrenix.app.services.BackgroundTask;

/**
 * Runs one AppUpdateManager action, selected by the action code.
 */
public final class AppUpdateTask implements Runnable {
    public final int action;
    public final AppUpdateManager manager;

    public AppUpdateTask(AppUpdateManager manager, int action) {
        this.action = action;
        this.manager = manager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            // Action 0 cleans stale files and clears the saved last_error before reporting the
            // current status.
            case 0:
                manager.cleanupStaleFiles();
                manager.getPrefs().edit().remove("last_error").apply();
                manager.reportCurrentStatus();
                break;
            case 1:
                manager.getClass();
                // Action 1 is a heartbeat. Cleanup or report failures are only logged and never
                // stop the BackgroundTask of kind 3 that is queued afterwards.
                try {
                    manager.cleanupStaleFiles();
                    manager.reportCurrentStatus();
                } catch (Throwable th) {
                    Log.e("AppUpdateManager", "OTA heartbeat cleanup error: " + th.getMessage());
                }
                BackgroundTask backgroundTask = new BackgroundTask(3, manager, "heartbeat");
                AppUpdateManager.backgroundExecutor.execute(backgroundTask);
                break;
            // Any other action calls installUpdate with false.
            default:
                manager.installUpdate(false);
                break;
        }
    }
}
