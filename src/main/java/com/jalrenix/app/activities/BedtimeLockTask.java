/*
 * Runs one step of restoring the bedtime lock after a phone call, acting on the
 * BedtimeLockActivity held by the owning BedtimeCallWatcher. Step 0 acts only when the phone is
 * idle: it stops the call timers, removes the overlay, then posts step 1 at 300 ms and step 2 at
 * 1500 ms on the main looper. Step 2 takes the default branch, which repeats step 1 only if no new
 * call started in between.
 */
package com.jalrenix.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

/**
 * Steps that bring the bedtime lock back once no call is in progress.
 *
 *   Step 0:  if the phone is idle, clears the call state and schedules
 *            steps 1 and 2
 *   Step 1:  re-shows the lock and brings BedtimeLockActivity to the front
 *   Other:   same as step 1, unless a call is in progress again
 */
public final class BedtimeLockTask implements Runnable {

    /**
     * Any value other than 0 and 1 takes the default branch.
     */
    public final int step;
    public final CallStateListener owner;

    public BedtimeLockTask(CallStateListener owner, int step) {
        this.step   = step;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (step) {
            case 0: {
                // Step 0: reset the call state once the phone is idle (or has no
                // telephony service) and schedule the lock to come back.
                BedtimeLockActivity activity = owner.activity;
                TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                // A null TelephonyManager counts as idle; while a call rings or is active nothing
                // changes and no later steps are posted.
                if (tm == null || tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    activity.callInProgress = false;
                    // grantActive is static, so clearing it affects every instance.
                    BedtimeLockActivity.grantActive = false;
                    activity.callEndRequested = false;
                    activity.connectedAt   = 0L;
                    // Removing these callbacks stops the call timer and the call check before the
                    // lock returns.
                    activity.timerHandler.removeCallbacks(activity.timerRunnable);
                    activity.callCheckHandler.removeCallbacks(activity.callCheckRunnable);
                    activity.removeLockOverlay();
                    // Both delays count from now, so step 2 runs about 1.2 s after step 1.
                    new Handler(Looper.getMainLooper())
                        .postDelayed(new BedtimeLockTask(owner, 1), 300);
                    new Handler(Looper.getMainLooper())
                        .postDelayed(new BedtimeLockTask(owner, 2), 1500);
                }
                break;
            }
            case 1: {
                // Step 1: show the lock again and bring our activity to the front.
                BedtimeLockActivity activity = owner.activity;
                boolean showOverlay = BedtimeLockActivity.visible;
                // Order matters: overlay removed, section shown, static visible set, shields
                // added, then the activity moved to the front.
                activity.removeLockOverlay();
                activity.showBedtimeSection();
                BedtimeLockActivity.visible = true;
                activity.addTouchShields();
                try {
                    Intent intent = new Intent(activity, BedtimeLockActivity.class);
                    // NEW_TASK allows starting from this context, REORDER_TO_FRONT brings an
                    // existing instance forward, and SINGLE_TOP avoids a second copy on top; any
                    // failure is ignored.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                } catch (Exception e) { /* ignore */ }
                break;
            }
            default: {
                // Later check: same as step 1, but only while no call is in progress.
                BedtimeLockActivity activity = owner.activity;
                // Skips the restore if a call began after step 0 cleared the flag.
                if (!activity.callInProgress) {
                    activity.removeLockOverlay();
                    activity.showBedtimeSection();
                    BedtimeLockActivity.visible = true;
                    activity.addTouchShields();
                    try {
                        Intent intent = new Intent(activity, BedtimeLockActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        activity.startActivity(intent);
                    } catch (Exception e) { /* ignore */ }
                }
                break;
            }
        }
    }
}
