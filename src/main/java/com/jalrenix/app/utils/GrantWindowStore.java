/*
 * Named time stamps shared between the app's processes (the VPN service runs in :vpn), kept as
 * AutostartHelper cross-process stamp files ("epoch elapsed"). The consent screens stamp
 * "vpn_consent_in_play" just before the system VPN consent dialog opens; a consent re-request
 * stamps "vpn_consent_launch". ageMs answers how old a stamp is on the current boot.
 */
package com.jalrenix.app.utils;

import android.content.Context;

public abstract class GrantWindowStore {

    /** The system VPN consent dialog is about to open (ChildSignedInActivity). */
    public static void openGrantWindow(Context context) {
        AutostartHelper.writeCrossProcessStamp(context, "vpn_consent_in_play");
    }

    /** The consent dialog is shown again after a duplicate request; same stamp as openGrantWindow. */
    public static void recordConsentRequest(Context context) {
        openGrantWindow(context);
    }

    /** A consent re-request was sent to the home screen; PauseHoldManager reads this stamp. */
    public static void markRequested(Context context) {
        AutostartHelper.writeCrossProcessStamp(context, "vpn_consent_launch");
    }

    /**
     * Milliseconds since the stamp {@code name} was written, measured on the elapsed clock; -1 when
     * there is no stamp or it is from an earlier boot or before a wall-clock change.
     */
    public static long ageMs(Context context, String name, long nowWall, long nowElapsed) {
        long[] stamp = AutostartHelper.readCrossProcessStamp(context, name);
        if (stamp == null) return -1L;
        if (!AutostartHelper.isStampFromSameBoot(stamp[0], stamp[1], nowWall, nowElapsed)) return -1L;
        return nowElapsed - stamp[1];
    }
}
