/*
 * Shows an SOS dialog on ParentSignedInActivity, passing five strings through unchanged. Mode 0
 * shows the dialog when the activity is alive, and otherwise stores a mode-1 copy in
 * pendingResumeAction. Mode 1 is the queued run and shows the dialog without that check.
 */
package com.jalrenix.app.activities;

import android.util.Log;

public final class SosDialogRunnable implements Runnable {

    public final ParentDataListener controller;
    public final String title, body, detail, note, findUrl;
    public final int mode;

    public SosDialogRunnable(ParentDataListener controller, String title, String body,
            String detail, String note, String findUrl, int mode) {
        this.controller = controller;
        this.title = title;
        this.body = body;
        this.detail = detail;
        this.note = note;
        this.findUrl = findUrl;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Show the SOS dialog now, or queue it for onResume if the activity is going away.
                ParentSignedInActivity activity = controller.activity;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.showSosDialog(title, body, detail, note, findUrl);
                } else {
                    // The copy carries the same controller and strings, so nothing is lost by
                    // deferring. There is a single pending field, so a later deferred dialog
                    // replaces an earlier one.
                    activity.pendingResumeAction = new SosDialogRunnable(controller, title, body, detail, note, findUrl, 1);
                    Log.w("ParentActivityTAG", "Activity not visible \u2014 SOS dialog queued for onResume");
                }
                break;
            default:
                // Queued run from onResume: show the SOS dialog.
                controller.activity.showSosDialog(title, body, detail, note, findUrl);
                break;
        }
    }
}
