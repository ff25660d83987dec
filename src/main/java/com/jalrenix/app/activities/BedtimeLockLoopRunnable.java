/*
 * One Runnable whose mode picks one of three self-rescheduling loops for BedtimeLockActivity: a
 * call timer, a call-state poll, and a system-UI refresh. The loops read and write the activity's
 * shared call fields (callInProgress, callEndRequested, connectedAt, callStartTime), which
 * CallStateListener also sets. Each loop re-posts itself on its own handler until its stop
 * condition holds.
 */
package com.jalrenix.app.activities;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.jalrenix.app.utils.BootEnforcer;

public final class BedtimeLockLoopRunnable implements Runnable {

    public final BedtimeLockActivity activity;
    public final int mode; // 0=timer, 1=callMonitor, other=uirefresh

    public BedtimeLockLoopRunnable(BedtimeLockActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        BedtimeLockActivity a = activity;
        switch (mode) {
            // Timer loop. It stops without re-posting once connectedAt is zero or below, or the
            // call is no longer in progress. The call-monitor cleanup below sets both.
            case 0:
                // Updates timer text, re-schedules itself after 1 s.
                if (a.connectedAt <= 0 || !a.callInProgress) return;
                long elapsed = android.os.SystemClock.elapsedRealtime() - a.connectedAt;
                // Example: 125,400 ms elapsed gives 125 s, so min 2 and sec 5, shown as "02:05".
                // Minutes are not capped, so an hour-long call shows "60:00".
                int totalSec = (int)(elapsed / 1000L);
                int min = totalSec / 60;
                int sec = totalSec % 60;
                if (a.callTimerText != null)
                    a.callTimerText.setText(String.format("%02d:%02d", min, sec));
                a.timerHandler.postDelayed(this, 1000);
                break;
            // Call-monitor loop. It stops silently when no call is in progress.
            case 1:
                // Polls TelephonyManager every 1 second.
                // When the call ends, return to bedtime mode and bring BedtimeLockActivity to the front.
                if (!a.callInProgress) return;

                boolean callOver = false;
                // Any exception from the telephony service is swallowed. callOver then stays
                // false, so the poll is tried again in 1 s.
                try {
                    TelephonyManager tm =
                        (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        // Polling covers state changes the listener never reported. Seeing ringing
                        // or off-hook here arms the same end-of-call flag.
                        int callState = tm.getCallState();
                        if (callState == TelephonyManager.CALL_STATE_OFFHOOK ||
                            callState == TelephonyManager.CALL_STATE_RINGING) {
                            a.callEndRequested = true;
                        }
                        // Give up waiting if no call was seen within 60 s of starting it.
                        if (!a.callEndRequested && a.callStartTime > 0
                                && (android.os.SystemClock.elapsedRealtime() - a.callStartTime) > 60_000L) {
                            // Timeout example: with callStartTime at 10,000 ms, a poll at 70,001
                            // ms is 60,001 ms later, which forces cleanup. A callStartTime of 0
                            // turns the timeout off.
                            a.callEndRequested = true;
                            // Overwriting the local state lets the idle branch below run even
                            // though the service did not report idle.
                            callState = TelephonyManager.CALL_STATE_IDLE; // trigger cleanup now
                        }
                        // Requiring callEndRequested keeps an idle reading taken before any call
                        // was seen from ending call mode early.
                        if (callState == TelephonyManager.CALL_STATE_IDLE && a.callEndRequested) {
                            // Clean up call state.
                            a.callInProgress = false;
                            BedtimeLockActivity.grantActive = false;
                            a.callEndRequested = false;
                            a.connectedAt = 0;
                            a.timerHandler.removeCallbacks(a.timerRunnable);
                            // The overlay is removed before the bedtime section, the visible flag
                            // and the touch shields are restored.
                            a.removeLockOverlay();
                            a.showBedtimeSection();
                            BedtimeLockActivity.visible = true;
                            a.addTouchShields();
                            callOver = true;
                        }
                    }
                } catch (Exception ignored) { }

                // After cleanup the poll is not re-posted. Instead the activity is brought
                // forward, and SINGLE_TOP with REORDER_TO_FRONT reuses an existing instance rather
                // than stacking a new one.
                if (callOver) {
                    try {
                        Intent bedtimeRelaunch = new Intent(a, BedtimeLockActivity.class);
                        bedtimeRelaunch.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        a.startActivity(bedtimeRelaunch);
                    } catch (Exception ignored) { }
                } else {
                    a.callCheckHandler.postDelayed(this, 1000);
                }
                break;
            // UI-refresh loop. The collapse broadcast and hideSystemUi are skipped during a call
            // and while BootEnforcer reports enforcement active.
            default:
                // UI refresh: hide nav bar and collapse shade.
                if (!a.callInProgress && !BootEnforcer.isEnforcementActive()) {
                    try {
                        a.sendBroadcast(new Intent("com.jalrenix.FORCE_COLLAPSE"));
                    } catch (Exception ignored) { }
                    a.hideSystemUi();
                }
                // This loop never stops on its own. It repeats every 2000 ms during a call and
                // every 750 ms otherwise.
                a.uiRefreshHandler.postDelayed(this, a.callInProgress ? 2000 : 750);
                break;
        }
    }
}
