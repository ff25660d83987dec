/*
 * Handles the buttons on the bedtime lock screen, with one listener instance per button chosen by
 * the action code. Action 0 handles the incoming-call view, 1 lifts the touch shields and opens
 * the emergency dialer, and 2 ends a call. Any other code ends the call and also removes the lock
 * overlay.
 */
package com.jalrenix.app.activities;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;
import android.view.View;

import com.jalrenix.app.utils.ParentalControlUtils;

/**
 * Click handlers for the bedtime lock screen's call and emergency buttons.
 */
public final class BedtimeLockClickListener implements View.OnClickListener {
    public final int action;
    public final BedtimeLockActivity activity;

    public BedtimeLockClickListener(BedtimeLockActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (action == 0) {
            try {
                // The TelecomManager step runs only on Android P and later; the incoming-call view
                // is removed afterwards whether this block ran or threw.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    TelecomManager tm = (TelecomManager) activity.getSystemService(Context.TELECOM_SERVICE);
                    if (tm != null && androidx.appcompat.widget.PermissionAndServiceHelpers.checkAnswerCallsPermission(activity) == 0) {
                        androidx.emoji2.text.Api28PlatformCalls.endCall(tm);
                    }
                }
            } catch (Exception e) {
            }
            activity.removeIncomingCallView();
        } else if (action == 1) {
            // Shields come off before the dialer opens, so touches can reach the dialer rather
            // than being consumed by the shields.
            activity.removeTouchShields();
            ParentalControlUtils.openEmergencyDialer(activity);
        } else if (action == 2) {
            activity.endCall();
        } else {
            activity.endCall();
            activity.removeLockOverlay();
        }
    }
}
