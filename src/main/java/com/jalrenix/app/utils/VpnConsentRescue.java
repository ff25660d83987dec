/*
 * Called by the pause hold while a VPN consent request counts as in progress. When the consent is
 * still missing, the consent dialog is not in front and the last request is more than 8 s old,
 * the request is made again through the home screen (RE_REQUEST_VPN), at most every 20 s, so a
 * request whose dialog never appeared or was closed does not leave the child held for good.
 */
package com.jalrenix.app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.SystemClock;
import android.util.Log;

import com.jalrenix.app.activities.ChildSignedInActivity;
import com.jalrenix.app.services.MainForegroundService;

public abstract class VpnConsentRescue {
    /** elapsedRealtime of the last re-request made here; 0 for none. */
    public static volatile long lastRescueAt;

    public static void check(Context context) {
        if (context == null) return;
        try {
            if (VpnService.prepare(context) == null) return;
        } catch (Throwable t) {
            return;
        }
        String reading = MainForegroundService.getForegroundReading();
        if (reading != null && reading.startsWith("com.android.vpndialogs")) return;
        long nowWall = System.currentTimeMillis();
        long nowElapsed = SystemClock.elapsedRealtime();
        long dialogAge = GrantWindowStore.ageMs(context, "vpn_consent_in_play", nowWall, nowElapsed);
        long requestAge = GrantWindowStore.ageMs(context, "vpn_consent_launch", nowWall, nowElapsed);
        if ((dialogAge >= 0L && dialogAge < 8000L) || (requestAge >= 0L && requestAge < 8000L)) return;
        long last = lastRescueAt;
        if (last > 0L && nowElapsed >= last && nowElapsed - last < 20000L) return;
        lastRescueAt = nowElapsed;
        try {
            Intent intent = new Intent(context, ChildSignedInActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("RE_REQUEST_VPN", true);
            GrantWindowStore.markRequested(context);
            context.startActivity(intent);
            Log.w("PauseVpnHold", "consent request re-sent: no consent dialog in front "
                    + (requestAge < 0 ? "after the request" : requestAge + " ms after the request"));
        } catch (Throwable t) {
            Log.w("PauseVpnHold", "consent re-request failed: " + t.getMessage());
        }
    }
}
