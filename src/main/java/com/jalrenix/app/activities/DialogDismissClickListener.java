/*
 * Dismisses the given AlertDialog when the view is tapped. Both branches of the action switch do
 * the same thing, so the action value does not change the behaviour.
 */
package com.jalrenix.app.activities;

import android.app.AlertDialog;
import android.view.View;

public final class DialogDismissClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final int action;

    public DialogDismissClickListener(AlertDialog dialog, int action) {
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
    }
}
