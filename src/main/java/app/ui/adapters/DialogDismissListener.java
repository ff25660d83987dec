/*
 * On click the held dialog is dismissed; both action types end in dismiss(), and the default type
 * also reads FocusModeFragment.DEFAULT_CODE first.
 */
package app.ui.adapters;

import androidx.appcompat.app.AlertDialog;
import android.view.View;

import app.monitor.FocusModeFragment;

public final class DialogDismissListener implements View.OnClickListener {
    public final int actionType;
    public final AlertDialog dialog;

    public DialogDismissListener(AlertDialog dialog, int actionType) {
        this.actionType = actionType;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.actionType) {
            case 0:
                this.dialog.dismiss();
                break;
            default:
                int value = FocusModeFragment.DEFAULT_CODE;
                this.dialog.dismiss();
                break;
        }
    }
}
