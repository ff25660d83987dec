/*
 * Handles the three buttons of the profile details dialog by action code: 0 opens a password
 * change dialog, 1 opens an account delete dialog, and any other value only closes the dialog. In
 * cases 0 and 1 the details dialog is dismissed first. Its listener is then cast to
 * ActivityCallback, and the new dialog is shown on the fragment manager of that callback's target
 * activity. The callback kind picks the activity type for the cast: 6 means ChildDetailsActivity,
 * and anything else means ParentSignedInActivity.
 */
package app.dialogs;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.jalrenix.app.activities.ChildDetailsActivity;
import com.jalrenix.app.activities.ParentSignedInActivity;

import callbacks.ActivityCallback;

public final class ProfileActionListener implements View.OnClickListener {
    /**
     * ProfileDetailsDialog passes 0 for change password, 1 for delete account and 2 for dismiss; 2
     * falls into the default branch.
     */
    public final int action;
    public final ProfileDetailsDialog dialog;

    public ProfileActionListener(ProfileDetailsDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: {
                // Change password
                dialog.dismiss();
                ChildRecordListener listener = dialog.listener;
                // With no listener the dialog just closes and nothing else opens.
                if (listener != null) {
                    // This cast expects every ChildRecordListener given to the dialog to be an
                    // ActivityCallback; any other implementation throws ClassCastException here.
                    ActivityCallback callback = (ActivityCallback) listener;
                    Object target = callback.target;
                    switch (callback.kind) {
                        case 6: {
                            DialogFragment passwordDialog = new ChangePasswordDialog();
                            // Not cancelable, so a back press or a touch outside does not close
                            // the password dialog.
                            passwordDialog.setCancelable(false);
                            // The fixed tag lets the fragment manager find this dialog later by
                            // name.
                            passwordDialog.show(((ChildDetailsActivity) target).getSupportFragmentManager(),
                                    "com.jalrenix.app.utils.PASSWORD_CHANGING_DIALOG_FRAGMENT_TAG");
                            break;
                        }
                        default: {
                            DialogFragment passwordDialog = new ChangePasswordDialog();
                            passwordDialog.setCancelable(false);
                            passwordDialog.show(((ParentSignedInActivity) target).getSupportFragmentManager(),
                                    "com.jalrenix.app.utils.PASSWORD_CHANGING_DIALOG_FRAGMENT_TAG");
                            break;
                        }
                    }
                }
                return;
            }
            case 1: {
                // Delete account
                dialog.dismiss();
                ChildRecordListener listener = dialog.listener;
                if (listener != null) {
                    ActivityCallback callback = (ActivityCallback) listener;
                    Object target = callback.target;
                    switch (callback.kind) {
                        case 6: {
                            DialogFragment deleteDialog = new DeleteAccountDialog();
                            deleteDialog.setCancelable(false);
                            deleteDialog.show(((ChildDetailsActivity) target).getSupportFragmentManager(),
                                    "com.jalrenix.app.utils.ACCOUNT_DELETE_DIALOG_FRAGMENT_TAG");
                            break;
                        }
                        default: {
                            DialogFragment deleteDialog = new DeleteAccountDialog();
                            deleteDialog.setCancelable(false);
                            deleteDialog.show(((ParentSignedInActivity) target).getSupportFragmentManager(),
                                    "com.jalrenix.app.utils.ACCOUNT_DELETE_DIALOG_FRAGMENT_TAG");
                            break;
                        }
                    }
                }
                return;
            }
            default:
                dialog.dismiss();
                return;
        }
    }
}
