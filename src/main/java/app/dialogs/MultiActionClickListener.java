/*
 * Click handler for the two buttons of a PermissionExplanationDialog, chosen by action: 0 accepts
 * and 1 rejects; any other code does nothing.
 */
package app.dialogs;

import android.view.View;

public final class MultiActionClickListener
implements View.OnClickListener {
    public final int action;
    public final Object target;
    /**
     * The request code or switch id handed to the listener.
     */
    public final int value;

    public MultiActionClickListener(Object target, int value, int action) {
        this.action = action;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void onClick(View rootView) {
        switch (this.action) {
            // Reject reports value, which PermissionExplanationDialog sets to the switch id;
            // accept below reports the request code.
            case 1: {
                PermissionExplanationDialog dialog = (PermissionExplanationDialog) this.target;
                dialog.listener.onRequestCanceled(this.value);
                dialog.dismiss();
                return;
            }
            case 0: {
                PermissionExplanationDialog dialog = (PermissionExplanationDialog) this.target;
                dialog.listener.openLocationSettings(this.value);
                dialog.dismiss();
                return;
            }
        }
    }
}
