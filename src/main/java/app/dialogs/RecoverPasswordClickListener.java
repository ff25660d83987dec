/*
 * Handles the recover and cancel buttons of RecoverPasswordDialog. Action 0 checks the typed email
 * and, if it is valid, asks the login screen's FirebaseAuth to send a password reset email. Any
 * other action only closes the dialog.
 */
package app.dialogs;

import android.util.Log;
import android.view.View;

import com.jalrenix.app.activities.LoginActivity;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppHealthUtils;

import listeners.AccountDeleteHolder;

public final class RecoverPasswordClickListener implements View.OnClickListener {
    public final int action;
    public final RecoverPasswordDialog dialog;

    public RecoverPasswordClickListener(RecoverPasswordDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: {
                String email = dialog.emailInput.getText ().toString ();

                if (AppHealthUtils.isValidEmail (email)) {
                    // Send the password reset email through the login screen's auth instance
                    LoginActivity activity = (LoginActivity) dialog.listener;
                    Log.e ("LoginActivityTAG", "Attempting password reset for: " + AppHealthUtils.describeEmail (email));
                    // The dialog's host must be LoginActivity; its auth field sends the email, and
                    // completion goes to AccountDeleteHolder with code 2.
                    activity.auth.sendPasswordResetEmail (email).addOnCompleteListener (new AccountDeleteHolder (activity, email, 2));
                    // The dialog closes right away without waiting for the send result.
                    dialog.dismiss ();
                } else {
                    // On invalid input the dialog stays open with an error on the field.
                    dialog.emailInput.setError (dialog.getString (R.string.enter_valid_email));
                    dialog.emailInput.requestFocus ();
                }
                return;
            }
            default:
                dialog.dismiss ();
                return;
        }
    }
}
