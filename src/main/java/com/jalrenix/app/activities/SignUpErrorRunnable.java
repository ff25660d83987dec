/*
 * Reads the SignUpActivity from the target of the SnapshotDispatchListener it was created with and
 * applies one of two error displays. The cast assumes that target really is a SignUpActivity; any
 * other type throws ClassCastException when the runnable runs.
 */
package com.jalrenix.app.activities;

import android.widget.Toast;

import com.jalrenix.app.kids.R;

/**
 * Error-handling runnable for sign-up failures on the UI thread. Mode 0 shows
 * the sign-up failure toast; any other mode marks the parent e-mail field as
 * not registered.
 */
public final class SignUpErrorRunnable implements Runnable {
    /**
     * 0 selects the toast. Any other value, including a negative one, takes the default branch.
     */
    public final int mode;
    public final SnapshotDispatchListener holder;

    public SignUpErrorRunnable(SnapshotDispatchListener holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (mode) {
        default:
            {
                SignUpActivity activity = (SignUpActivity) holder.target;
                activity.parentEmailField.setError(activity.getString(R.string.this_email_isnt_registered_as_parent));
                // Requesting focus moves the cursor to the field and brings its error into view so
                // the e-mail can be corrected.
                activity.parentEmailField.requestFocus();
            }
            return;
        case 0:
            {
                SignUpActivity activity = (SignUpActivity) holder.target;
                Toast.makeText(
                        activity,
                        activity.getString(R.string.sign_up_falied),
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }
    }
}
