/*
 * Closes the given dialog when a view is clicked. Both branches of the switch call dismiss, so the
 * action number does not change the result.
 */
package app.monitor;

import android.app.Dialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final int action;
    public final Dialog dialog;

    public DismissClickListener(Dialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Dialog dialogToClose = this.dialog;
        switch (this.action) {
            case 0:
                dialogToClose.dismiss();
                break;
            default:
                dialogToClose.dismiss();
                break;
        }
    }
}
