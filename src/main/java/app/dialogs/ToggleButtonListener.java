/*
 * Click handler for two buttons of LockDialogFragment: code 0 calls showDatePicker(true), and any
 * other code calls showDatePicker(false).
 */
package app.dialogs;

import android.view.View;

public final class ToggleButtonListener
implements View.OnClickListener {
    public final int action;
    public final LockDialogFragment owner;

    public ToggleButtonListener(LockDialogFragment lockDialogFragment, int action) {
        this.action = action;
        this.owner = lockDialogFragment;
    }

    @Override
    public final void onClick(View view) {
        LockDialogFragment lockDialogFragment = this.owner;
        // The boolean passed to showDatePicker is the only difference between the two buttons;
        // what it selects is decided inside LockDialogFragment.
        switch (this.action) {
            default: {
                int pickerStyle = LockDialogFragment.PICKER_STYLE;
                lockDialogFragment.showDatePicker(false);
                break;
            }
            case 0: {
                int pickerStyle = LockDialogFragment.PICKER_STYLE;
                lockDialogFragment.showDatePicker(true);
            }
        }
    }
}
