/*
 * Handles the two buttons of the PIN lock screen. Mode 0 checks for a lockout first, then verifies
 * the typed PIN through PinLockout. On success it sets a flag on the activity, broadcasts an
 * access-granted intent naming the target package, and closes the screen. On failure it clears the
 * input and either switches to the locked-out state or shows the remaining attempts. Any other
 * mode reports access denied through the activity.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.security.PinLockout;

public final class SecurityLockClickListener implements View.OnClickListener {
    public final int mode;
    public final SecurityLockActivity activity;

    public SecurityLockClickListener(SecurityLockActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                // The lockout is checked before the input is read, so no PIN is verified while
                // locked out.
                if (PinLockout.isLockedOut(activity)) {
                    activity.refreshLockState();
                } else {
                    String enteredPin = activity.pinInput.getText().toString();
                    if (PinLockout.verifyPin(activity, enteredPin)) {
                        activity.unlocking = true;
                        Toast.makeText(activity, "Access granted", Toast.LENGTH_SHORT).show();

                        // Broadcast the success
                        Intent grantIntent = new Intent("com.jalrenix.ACCESS_GRANTED");
                        grantIntent.putExtra("TARGET_PKG", activity.targetPackage);
                        grantIntent.setPackage(activity.getPackageName()); // Makes it an internal intent
                        // Only receivers holding this permission get the broadcast, in addition to
                        // the package restriction set above.
                        activity.sendBroadcast(grantIntent, "com.jalrenix.app.kids.permission.ACCESS_GRANTED");

                        activity.finish();
                    } else {
                        activity.pinInput.setText("");

                        // The lockout is checked again because this failed attempt may have just
                        // triggered it.
                        if (PinLockout.isLockedOut(activity)) {
                            activity.refreshLockState();
                        } else {
                            int remaining = PinLockout.getRemainingAttempts(activity);
                            // The message reads, for example, "Incorrect PIN. 2 attempts
                            // remaining."
                            activity.errorText.setText("Incorrect PIN. " + remaining + " attempts remaining.");
                            activity.errorText.setVisibility(View.VISIBLE);
                        }
                    }
                }
                return;
            default:
                activity.sendAccessDenied();
                return;
        }
    }
}
