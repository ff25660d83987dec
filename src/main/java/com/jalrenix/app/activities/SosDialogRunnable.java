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
        ParentDataListener d = controller;
        String t = title, b = body, rc = detail, sw = note, fu = findUrl;
        switch (mode) {
            case 0:
                // Show the SOS dialog now, or queue it for onResume if the activity is going away.
                ParentSignedInActivity a0 = d.activity;
                if (!a0.isFinishing() && !a0.isDestroyed()) {
                    a0.showSosDialog(t, b, rc, sw, fu);
                } else {
                    // The copy carries the same controller and strings, so nothing is lost by
                    // deferring. There is a single pending field, so a later deferred dialog
                    // replaces an earlier one.
                    a0.pendingResumeAction = new SosDialogRunnable(d, t, b, rc, sw, fu, 1);
                    Log.w("ParentActivityTAG", "Activity not visible \u2014 SOS dialog queued for onResume");
                }
                break;
            default:
                // Queued run from onResume: show the SOS dialog.
                ParentSignedInActivity a1 = d.activity;
                a1.showSosDialog(t, b, rc, sw, fu);
                break;
        }
    }
}
