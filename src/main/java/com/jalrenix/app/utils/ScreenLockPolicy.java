/*
 * The parent's remote screen lock at boot: isEnabled tells whether the cached lock holds now, and
 * enforce starts the boot lock guard, which keeps the phone covered and locked while it holds.
 */
package com.jalrenix.app.utils;

import android.content.Context;

public abstract class ScreenLockPolicy {
    public static boolean isEnabled(Context context) {
        return ParentalControlUtils.isScreenLocked(context)
                && ParentalControlUtils.isScreenLockInEffect(
                        ParentalControlUtils.getScreenLockStartMs(context),
                        ParentalControlUtils.getScreenLockEndMs(context),
                        System.currentTimeMillis(), true);
    }

    public static void enforce(Context context, String reason) {
        BootLockGuard.start3(context, reason);
    }
}
