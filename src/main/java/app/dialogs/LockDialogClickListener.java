/*
 * Handles the lock dialog's two buttons. Action 0 reads the spinner: position 0 locks at once via
 * scheduleLock(0, 0), and position 1 needs both picked times, with end after start, before it
 * schedules. Any other action refreshes the child list and closes the dialog.
 */
package app.dialogs;

import android.view.View;
import android.widget.Toast;

import com.jalrenix.app.activities.ParentSignedInActivity;

// Click listeners for LockDialogFragment
public final class LockDialogClickListener implements View.OnClickListener {
    public final int action;
    public final LockDialogFragment dialog;

    public LockDialogClickListener(LockDialogFragment dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        LockDialogFragment dialog = this.dialog;
        switch (this.action) {
            case 0:
                int lockNow = 0;
                int scheduled = 1;

                if (dialog.lockSpinner.getSelectedItemPosition() == lockNow) {
                    // Lock immediately
                    ((ParentSignedInActivity) dialog.listener).scheduleLock(0, 0);
                    dialog.dismiss();
                } else if (dialog.lockSpinner.getSelectedItemPosition() == scheduled) {
                    // Validate scheduled times
                    if (dialog.startMillis == 0) {
                        Toast.makeText(dialog.getContext(), "Please select a start time", Toast.LENGTH_SHORT).show();
                    } else if (dialog.endMillis == 0) {
                        Toast.makeText(dialog.getContext(), "Please select an end time", Toast.LENGTH_SHORT).show();
                    } else if (dialog.endMillis <= dialog.startMillis) {
                        Toast.makeText(dialog.getContext(), "End time must be precisely after start time", Toast.LENGTH_SHORT).show();
                    } else {
                        ((ParentSignedInActivity) dialog.listener).scheduleLock(dialog.startMillis, dialog.endMillis);
                        dialog.dismiss();
                    }
                }
                // A spinner position other than 0 or 1 reaches here without doing anything.
                return;

            default:
                ((ParentSignedInActivity) dialog.listener).refreshChildList();
                dialog.dismiss();
                return;
        }
    }
}
