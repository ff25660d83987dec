/*
 * Says when boot enforcement must stand down: the parent unpaired this phone, the child's
 * first-run setup is still going on (the boot copy of CHILD_FIRST_LAUNCH, readable before unlock),
 * or a PIN-authorised in-app removal window is open.
 */
package com.jalrenix.app.utils;

import android.content.Context;

public abstract class EnforcementGate {
    public static boolean isEnforcementSuppressed(Context context) {
        if (context == null) return true;
        try {
            if (AutostartHelper.getBootPrefs(context).getBoolean("firstLaunch", false)) return true;
        } catch (Throwable ignored) {}
        try {
            if (AutostartHelper.isRemotelyUnpaired(context)) return true;
            long until = context.getSharedPreferences(ParentalControlUtils.KID_SAFE_PREFS, Context.MODE_PRIVATE)
                    .getLong("inAppRemovalUntil", 0L);
            if (until > 0L && AutostartHelper.isWithinLeadWindow(until, System.currentTimeMillis())) return true;
        } catch (Throwable ignored) {
            // Credential storage is locked before the first unlock; only the boot copy counts then.
        }
        return false;
    }
}
