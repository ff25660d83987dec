/*
 * Tracks telephony call-state changes while the bedtime lock is up and writes flags and status
 * text into BedtimeLockActivity. Ringing or off-hook sets callEndRequested, and off-hook also
 * stamps connectedAt and starts the activity's timer runnable. A later idle state, once
 * callEndRequested is set, schedules a CallStateRunnable on the main looper after 2.5 s.
 */
package com.jalrenix.app.activities;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;

public final class CallStateListener extends PhoneStateListener {

    public final BedtimeLockActivity activity;

    public CallStateListener(BedtimeLockActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCallStateChanged(int state, String number) {
        // This flag is set before the branches below. A later IDLE then counts as the end of a
        // real call rather than the idle state reported before any call.
        if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {
            activity.callEndRequested = true;
        }

        // The IDLE test comes first. On a RINGING or OFFHOOK event it is false, so control falls
        // through to the matching branch below.
        if (state == TelephonyManager.CALL_STATE_IDLE && activity.callEndRequested) {
            // 2500 ms is the delay in milliseconds before the runnable runs on the main thread.
            new Handler(Looper.getMainLooper()).postDelayed(new BedtimeLockTask(this, 0), 2500);
        } else if (state == TelephonyManager.CALL_STATE_RINGING) {
            if (activity.callStatusText != null) activity.callStatusText.setText("Ringing...");
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            activity.callInProgress = true;
            activity.callEndRequested = true;
            if (activity.callStatusText != null) activity.callStatusText.setText("Connected");
            if (activity.callTimerText != null) {
                activity.callTimerText.setVisibility(View.VISIBLE);
                // elapsedRealtime is the clock the timer runnable subtracts from, so the shown
                // duration ignores wall-clock changes.
                activity.connectedAt = SystemClock.elapsedRealtime();
                // Start driving the timer from the connection timestamp.
                activity.timerHandler.post(activity.timerRunnable);
            }
        }
    }
}
