/*
 * Runs one check after an update by resolving both service states. A pass clears otaPending and
 * resets the failure count. A fail increments otaPostCheckFailures in the same SharedPreferences,
 * so the count survives between runs.
 */
package com.jalrenix.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalrenix.app.services.ContentFilteringVpnService;

/**
 * OTA self-check: verifies that the main and VPN services are running.
 *
 * The live service state from {@link KeepAliveManager} wins; the SharedPreferences
 * booleans are only used when it is unavailable. From the second consecutive failure
 * on, an OTA_SELFCHECK_FAILED event is reported for the current uid.
 */
public final class OtaSelfCheckTask implements Runnable {
    public final Context context;
    public final SharedPreferences prefs;

    /**
     * The two int arguments are not kept.
     */
    public OtaSelfCheckTask(Context context, SharedPreferences prefs, int versionCode, int unused) {
        this.context = context;
        this.prefs = prefs;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Boolean mainRunning = KeepAliveManager.isMainServiceRunning(this.context);
        Boolean vpnRunning = KeepAliveManager.isServiceRunning(this.context, ContentFilteringVpnService.class.getName());
        // A null from KeepAliveManager means the state is unknown, so the stored boolean is used
        // instead, defaulting to false.
        boolean mainOk = mainRunning != null ? mainRunning.booleanValue() : prefs.getBoolean("mainServiceRunning", false);
        boolean vpnOk = vpnRunning != null ? vpnRunning.booleanValue() : prefs.getBoolean("vpnServiceRunning", false);
        // Resolved before the verdict, although only the failure report uses it.
        String uid = ParentalControlUtils.resolveCurrentUid(context);
        if (mainOk && vpnOk) {
            prefs.edit().putBoolean("otaPending", false).putInt("otaPostCheckFailures", 0).apply();
            return;
        }
        // On the first failure the count is stored as 1 and the task only logs. The second stores
        // 2 and reports, and so does every later failure until a pass resets the count to 0.
        int failures = prefs.getInt("otaPostCheckFailures", 0) + 1;
        prefs.edit().putInt("otaPostCheckFailures", failures).apply();
        Log.e("AppUpdateManager", "OTA self-check FAILED (mainOk=" + mainOk + ", vpnOk=" + vpnOk + ", attempt " + failures + ")");
        // No report is sent when no uid can be resolved, but the count still rises.
        if (failures < 2 || uid == null) {
            return;
        }
        AutostartHelper.setDegraded(context, uid, "OTA_SELFCHECK_FAILED");
    }
}
