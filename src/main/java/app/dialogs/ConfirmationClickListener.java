/*
 * Handles the two buttons of ConfirmationDialog by action code: 0 confirms and any other value
 * cancels. Both report to the dialog's listener, which is its hosting activity.
 */
package app.dialogs;

import android.view.View;

import com.jalrenix.app.kids.R;

public final class ConfirmationClickListener implements View.OnClickListener {
    public final int action;
    public final ConfirmationDialog dialog;

    public ConfirmationClickListener(ConfirmationDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            // Both buttons are disabled and dimmed to half opacity before onConfirmed runs, so a
            // second tap cannot start it again.
            case 0:
                // Show loading effect
                dialog.confirmButton.setEnabled(false);
                dialog.confirmButton.setAlpha(0.5f);

                dialog.cancelButton.setEnabled(false);
                dialog.cancelButton.setAlpha(0.5f);
                dialog.confirmButton.setText(dialog.getString(R.string.loading));

                // Perform the confirmed action in the hosting activity
                dialog.listener.onConfirm();

                // Continue after a short delay to let the task complete
                dialog.bodyText.postDelayed(new androidx.activity.DeferredStepTask(this, 24), 500);
                return;
            default:
                // Cancel reports to the listener first and then closes the dialog, with no loading
                // state shown.
                dialog.listener.onDecline();
                dialog.dismiss();
                return;
        }
    }
}
