/*
 * Handles the login screen's two buttons, picked by the action code. Action 0 saves the
 * remember-me choice and the lowercased email, blanks any stored password, then checks email,
 * password and connectivity in that order. On success it shows a non-cancelable loading dialog and
 * starts a Firebase email/password sign-in, whose completion goes to a TaskCompleteListener
 * holding that dialog. Any other action opens the password-recovery dialog, but only while the
 * activity is alive.
 */
package com.jalrenix.app.activities;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.ParentalControlUtils;

import app.dialogs.LoadingDialogFragment;
import app.dialogs.RecoverPasswordDialog;
import listeners.TaskCompleteListener;

/**
 * Login button and forgot-password click handlers.
 */
public final class EmailSignInClickListener implements View.OnClickListener {
    public final int action;
    public final LoginActivity activity;

    public EmailSignInClickListener(LoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (action == 0) {
            // Preferences are written before validation, so the remember-me choice and email are
            // saved even when the inputs are then rejected.
            ParentalControlUtils.putKidSafeBoolean(activity, "com.jalrenix.app.utils.AUTO_LOGIN", activity.rememberMeBox.isChecked());
            ParentalControlUtils.putKidSafeString(activity, "com.jalrenix.app.utils.EMAIL", activity.emailField.getText().toString().toLowerCase());
            // No password is kept: the key is overwritten with an empty string and marked as not
            // encrypted.
            ParentalControlUtils.putKidSafeString(activity, "com.jalrenix.app.utils.PASSWORD", "");
            ParentalControlUtils.putKidSafeBoolean(activity, "PASSWORD_ENCRYPTED", false);

            // The email is lowercased for sign-in, but the validation below checks the raw field
            // text.
            String email = activity.emailField.getText().toString().toLowerCase();
            String password = activity.passwordField.getText().toString();

            boolean areInputsValid = true;
            // Only the first failing check is reported; an invalid email stops before the password
            // and network are checked.
            if (!AppHealthUtils.isValidEmail(activity.emailField.getText().toString())) {
                activity.emailField.setError(activity.getString(R.string.enter_valid_email));
                activity.emailField.requestFocus();
                areInputsValid = false;
            } else if (!AppHealthUtils.isValidPassword(activity.passwordField.getText().toString())) {
                activity.passwordField.setError(activity.getString(R.string.enter_valid_password));
                activity.passwordField.requestFocus();
                areInputsValid = false;
            } else if (!AppHealthUtils.isNetworkConnected(activity)) {
                areInputsValid = false;
                activity.showInfoDialog(activity.getResources().getString(R.string.you_re_offline_ncheck_your_connection_and_try_again));
            }

            if (areInputsValid) {
                DialogFragment loadingDialogFragment = new LoadingDialogFragment();
                // Not cancelable, so back or an outside touch can't close it while sign-in is
                // pending; the completion listener gets this dialog with mode 1.
                loadingDialogFragment.setCancelable(false);
                loadingDialogFragment.show(activity.fragmentManager, "com.jalrenix.app.utils.LOADING_FRAGMENT");
                // The email is logged through describeEmail rather than as the raw address.
                Log.e("LoginActivityTAG", "Attempting Firebase login for " + AppHealthUtils.describeEmail(email));
                // The completion listener is not tied to the activity's lifecycle, so it still
                // runs if the activity stops while sign-in is pending.
                activity.auth.signInWithEmailAndPassword(email, password)
                        .addOnCompleteListener(new TaskCompleteListener(activity, loadingDialogFragment, 1));
            }
            return;
        }
        Context context = activity;
        try {
            // Showing a dialog fragment on a finishing or destroyed activity can fail, so this is
            // checked first. Any exception while showing is logged and reported with a short
            // toast.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (activity.fragmentManager.findFragmentByTag("com.jalrenix.app.utils.RECOVER_PASSWORD_FRAGMENT") == null) {
                    DialogFragment recoverPasswordDialog = new RecoverPasswordDialog();
                    recoverPasswordDialog.setCancelable(false);
                    recoverPasswordDialog.show(activity.fragmentManager, "com.jalrenix.app.utils.RECOVER_PASSWORD_FRAGMENT");
                }
            }
        } catch (Exception e) {
            Log.e("LoginActivityTAG", "sendPasswordRecoveryEmail: failed to show dialog", e);
            Toast.makeText(context, "Unable to open recovery dialog. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }
}
