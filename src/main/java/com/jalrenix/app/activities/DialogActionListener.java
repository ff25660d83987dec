/*
 * Dialog button handler whose action code decides how target and payload are cast. Action 0 treats
 * them as a ParentSignedInActivity and a URL string and opens the URL with ACTION_VIEW. Any other
 * action treats them as a SafeZonesSheet and a SafeZone. It queries "childs" for the entry whose
 * email equals the sheet's childEmail and hands the result to a SnapshotDispatchListener in mode
 * 5.
 */
package com.jalrenix.app.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.database.Query;
import com.jalrenix.app.models.SafeZone;

import app.dialogs.SafeZonesSheet;

/**
 * Dialog click handlers that open a link or act on a safe zone.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;
    /**
     * Typed as Object because each action casts it differently; a pair that doesn't match the
     * action throws ClassCastException on click.
     */
    public final Object target;
    public final Object payload;

    public DialogActionListener(int action, Object target, Object payload) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (action == 0) {
            ParentSignedInActivity activity = (ParentSignedInActivity) target;
            String url = (String) payload;
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            SafeZonesSheet sheet = (SafeZonesSheet) target;
            SafeZone safeZone = (SafeZone) payload;
            Query query = sheet.usersReference.child("childs").orderByChild("email").equalTo(sheet.childEmail);
            // A single-value read fetches the matching records once and leaves no lasting listener
            // on the query.
            query.addListenerForSingleValueEvent(new SnapshotDispatchListener(5, sheet, safeZone));
        }
    }
}
