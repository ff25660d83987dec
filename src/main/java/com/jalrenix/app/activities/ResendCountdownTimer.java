/*
 * Drives a button through a fixed 60-second countdown by writing the whole seconds left as its
 * text. When the timer finishes, it restores the button's label and makes it usable again.
 */
package com.jalrenix.app.activities;

import android.os.CountDownTimer;
import android.widget.Button;

import com.jalrenix.app.kids.R;

/**
 * Countdown timer for the "Resend email" button. Shows the remaining seconds
 * for 60 s and re-enables the button once the timer finishes.
 */
public final class ResendCountdownTimer
        extends CountDownTimer {
    public final Button button;

    public ResendCountdownTimer(Button button) {
        // A total of 60000 ms with a 1000 ms interval, so the text changes about once a second.
        super(60000L, 1000L);
        this.button = button;
    }

    @Override
    public final void onTick(long milliUntilFinished) {
        // Integer division truncates. For example, 59600 ms left shows 59, and a final tick under
        // 1000 ms shows 0.
        button.setText(
                String.valueOf(milliUntilFinished / 1000));
    }

    @Override
    public final void onFinish() {
        // Both enabled and clickable are restored, so the button responds again whichever of the
        // two had been turned off.
        button.setEnabled(true);
        button.setClickable(true);
        button.setText(R.string.resend_verification_email);
    }
}
