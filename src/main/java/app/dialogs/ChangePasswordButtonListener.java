/*
 * Handles the two buttons of ChangePasswordDialog: code 0 validates and submits a password change,
 * and any other code just closes the dialog. Submission checks, in order, the old password's
 * format, its match with the stored password, the new password's format, and that the confirmation
 * equals the new password. The first failure marks that field with an error, focuses it and stops.
 * Only full success passes the new password to the dialog's listener and dismisses.
 */
package app.dialogs;

import android.view.View;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.ParentalControlUtils;

public final class ChangePasswordButtonListener
implements View.OnClickListener {
    public final int action;
    public final ChangePasswordDialog dialog;

    public ChangePasswordButtonListener(ChangePasswordDialog changePasswordDialog, int action) {
        this.action = action;
        this.dialog = changePasswordDialog;
    }

    @Override
    public final void onClick(View view) {
        ChangePasswordDialog changePasswordDialog = this.dialog;
        // valid becomes true only when the confirmation matches; every earlier failure breaks out
        // before it is read.
        boolean valid = false;
        switch (this.action) {
            default: {
                changePasswordDialog.dismiss();
                break;
            }
            case 0: {
                if (!AppHealthUtils.isValidPassword(changePasswordDialog.oldPasswordInput.getText().toString())) {
                    changePasswordDialog.oldPasswordInput.setError(changePasswordDialog.getString(R.string.wrong_password));
                    changePasswordDialog.oldPasswordInput.requestFocus();
                    break;
                }
                String storedPassword = ParentalControlUtils.getKidSafeString(changePasswordDialog.getContext(), "com.jalrenix.app.utils.PASSWORD", "");
                // When PASSWORD_ENCRYPTED is set, the stored value is decrypted before comparing.
                // An empty stored value, or a null decryption result, leaves the raw stored string
                // in use.
                if (ParentalControlUtils.readKidSafeBoolean(changePasswordDialog.getContext(), "PASSWORD_ENCRYPTED", false)) {
                    if (!storedPassword.isEmpty()) {
                        String decrypted = AppHealthUtils.decryptToken(storedPassword);
                        if (decrypted != null) {
                            storedPassword = decrypted;
                        }
                    }
                }
                // The comparison is exact and case-sensitive, against the stored or decrypted
                // value.
                if (!changePasswordDialog.oldPasswordInput.getText().toString().equals(storedPassword)) {
                    changePasswordDialog.oldPasswordInput.setError(changePasswordDialog.getString(R.string.wrong_password));
                    changePasswordDialog.oldPasswordInput.requestFocus();
                    break;
                }
                if (!AppHealthUtils.isValidPassword(changePasswordDialog.newPasswordInput.getText().toString())) {
                    changePasswordDialog.newPasswordInput.setError(changePasswordDialog.getString(R.string.enter_valid_password));
                    changePasswordDialog.newPasswordInput.requestFocus();
                    break;
                }
                if (!changePasswordDialog.confirmPasswordInput.getText().toString().equals(changePasswordDialog.newPasswordInput.getText().toString())) {
                    changePasswordDialog.confirmPasswordInput.setError(changePasswordDialog.getString(R.string.new_password_doesnt_match));
                    changePasswordDialog.confirmPasswordInput.requestFocus();
                } else {
                    valid = true;
                }
                if (!valid) break;
                // This class does not store the password; it hands the entered new text to the
                // listener before closing.
                changePasswordDialog.listener.onPasswordChanged(changePasswordDialog.newPasswordInput.getText().toString());
                changePasswordDialog.dismiss();
            }
        }
    }
}
