/*
 * Whether the app's own VPN consent request is in play right now: the system consent dialog is in
 * front, or the app stamped a consent request (dialog opened or re-requested) within the last
 * 15 s. Protection screens stand aside while it is, so they do not cover the dialog.
 */
package com.jalrenix.app.utils;

import android.content.Context;
import android.os.SystemClock;

import com.jalrenix.app.services.MainForegroundService;

public abstract class VpnConsentState {
    /** How long a consent stamp keeps the request counted as in play. */
    public static final long IN_PLAY_MS = 15000L;

    public static boolean isConsentDialogActive(Context context) {
        String reading = MainForegroundService.getForegroundReading();
        if (reading != null && reading.startsWith("com.android.vpndialogs")) return true;
        if (context == null) return false;
        long nowWall = System.currentTimeMillis();
        long nowElapsed = SystemClock.elapsedRealtime();
        long dialogAge = GrantWindowStore.ageMs(context, "vpn_consent_in_play", nowWall, nowElapsed);
        long requestAge = GrantWindowStore.ageMs(context, "vpn_consent_launch", nowWall, nowElapsed);
        return (dialogAge >= 0L && dialogAge <= IN_PLAY_MS) || (requestAge >= 0L && requestAge <= IN_PLAY_MS);
    }
}
