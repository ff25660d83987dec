/*
 * Counts down for BlockedAppActivity's focus screen. Every second it passes the remaining
 * milliseconds to updateFocusCountdown. At zero it launches the home screen and finishes the
 * activity.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.os.CountDownTimer;

public final class BlockedAppTimer extends CountDownTimer {

    public final BlockedAppActivity activity;

    public BlockedAppTimer(BlockedAppActivity activity, long totalMs) {
        // 1000 is the tick interval in milliseconds, so onTick fires about once a second.
        super(totalMs, 1000);
        this.activity = activity;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        activity.updateFocusCountdown(millisUntilFinished);
    }

    @Override
    public final void onFinish() {
        // Countdown finished — return to home screen
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(home);
        } catch (Exception ignored) { }
        // The activity finishes even if launching home threw.
        activity.finish();
    }
}
