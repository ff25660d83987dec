/*
 * Handles the delete-account dialog's buttons. Action 0 checks the typed password against the
 * stored one and, only on a match, passes it to the dialog's listener and closes the dialog. Any
 * other action just closes it.
 */
package app.dialogs;

import android.view.View;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.ParentalControlUtils;

// Click listeners for DeleteAccountDialog
public final class DeleteAccountClickListener implements View.OnClickListener {
    public final int action;
    public final DeleteAccountDialog dialog;

    public DeleteAccountClickListener(DeleteAccountDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // The format check runs first. Input that fails isValidPassword is reported as a
                // wrong password without reading preferences.
                boolean isValid = AppHealthUtils.isValidPassword(dialog.passwordField.getText().toString());
                boolean passwordMatches = true;
                String savedPassword;

                if (!isValid) {
                    passwordMatches = false;
                    dialog.passwordField.setError(dialog.getString(R.string.wrong_password));
                    dialog.passwordField.requestFocus();
                } else {
                    // When no password has been saved, the stored value defaults to the empty
                    // string.
                    savedPassword = ParentalControlUtils.getKidSafeString(
                            dialog.getContext(),
                            "com.jalrenix.app.utils.PASSWORD",
                            "");
                    // Decryption runs only when the encrypted flag is set and the stored value is
                    // non-empty. If decryptToken returns null, the raw stored string is compared
                    // instead.
                    if (ParentalControlUtils.readKidSafeBoolean(dialog.getContext(), "PASSWORD_ENCRYPTED", false)
                            && !savedPassword.isEmpty()) {
                        String decrypted = AppHealthUtils.decryptToken(savedPassword);
                        if (decrypted != null) {
                            savedPassword = decrypted;
                        }
                    }
                    // The comparison uses the untrimmed field text, so a leading or trailing space
                    // makes the match fail.
                    if (!dialog.passwordField.getText().toString().equals(savedPassword)) {
                        passwordMatches = false;
                        dialog.passwordField.setError(dialog.getString(R.string.wrong_password));
                        dialog.passwordField.requestFocus();
                    }
                }

                // On a mismatch the dialog stays open with the field error shown. On a match, the
                // listener gets the password before the dialog is dismissed.
                if (passwordMatches) {
                    dialog.listener.onChildNameChanged(dialog.passwordField.getText().toString());
                    dialog.dismiss();
                }
                return;

            default:
                dialog.dismiss();
                return;
        }
    }
}
