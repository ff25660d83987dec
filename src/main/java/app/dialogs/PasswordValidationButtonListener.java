/*
 * Handles the validate and cancel buttons of PasswordValidationDialog. Code 0 checks the entered
 * PIN through PinLockout, and any other code dismisses. A correct PIN reports success to the
 * dialog's listener and closes the dialog; a wrong PIN or an active lockout keeps it open with an
 * error.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;

import com.jalrenix.app.kids.R;
import app.security.PinLockout;

public final class PasswordValidationButtonListener
implements View.OnClickListener {
    public final int action;
    public final PasswordValidationDialog dialog;

    public PasswordValidationButtonListener(PasswordValidationDialog passwordValidationDialog, int action) {
        this.action = action;
        this.dialog = passwordValidationDialog;
    }

    @Override
    public final void onClick(View view) {
        PasswordValidationDialog passwordValidationDialog = this.dialog;
        switch (this.action) {
            default: {
                passwordValidationDialog.dismiss();
                break;
            }
            case 0: {
                String password = passwordValidationDialog.passwordInput.getText().toString();
                Context context = passwordValidationDialog.getContext();
                // Lockout is checked first, so verifyPin is not called at all during the cooldown.
                // The remaining time is shown in whole seconds by integer division, e.g. 45500 ms
                // shows as 45s.
                if (PinLockout.isLockedOut(context)) {
                    long secsLeft = PinLockout.getCooldownRemaining(context) / 1000L;
                    passwordValidationDialog.passwordInput.setError("Too many attempts. Try again in " + secsLeft + "s");
                } else if (PinLockout.verifyPin(context, password)) {
                    passwordValidationDialog.listener.onPinVerified();
                    passwordValidationDialog.dismiss();
                } else {
                    passwordValidationDialog.passwordInput.requestFocus();
                    // Remaining attempts are read after the failed verifyPin call; at zero or
                    // below, the lockout message replaces the count.
                    int remaining = PinLockout.getRemainingAttempts(context);
                    if (remaining > 0) {
                        passwordValidationDialog.passwordInput.setError(passwordValidationDialog.getString(R.string.wrong_password) + " (" + remaining + " attempts left)");
                    } else {
                        passwordValidationDialog.passwordInput.setError("Too many attempts. Locked for 60 seconds.");
                    }
                }
            }
        }
    }
}
