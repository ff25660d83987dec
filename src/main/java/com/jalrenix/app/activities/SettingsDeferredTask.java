/*
 * A deferred action for the settings screen, picked by mode. Mode 0 opens the uninstall guard's
 * rearm PIN dialog, mode 1 closes the activity if it is no longer visible, and any other mode
 * logs out through ParentalControlUtils.logout.
 */
package com.jalrenix.app.activities;

import com.jalrenix.app.utils.ParentalControlUtils;
import com.jalrenix.app.utils.ActivationGuard;

public final class SettingsDeferredTask implements Runnable {
    public final int mode;
    public final SettingsActivity activity;

    public SettingsDeferredTask(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        SettingsActivity activity = this.activity;
        switch (mode) {
            case 0: {
                ActivationGuard.showRearmPinDialog(activity);
                return;
            }
            case 1:
                // visible is read when the task runs, not when it was scheduled. Skipping the
                // finish during finishing, destruction or a configuration change keeps a rotation
                // from closing the screen.
                if (!activity.visible && !activity.isFinishing() && !activity.isDestroyed()
                        && !activity.isChangingConfigurations()) {
                    activity.finish();
                }
                return;
            default: {
                ParentalControlUtils.logout(activity);
                return;
            }
        }
    }
}
