/*
 * Dialog click handler used by two screens, chosen by action. Action 0, on the bedtime lock, takes
 * the tapped row index as a position in a list of phone account handles and dials with that
 * account. Any other action, on the parent home screen, opens ChildDetailsActivity on its location
 * tab for the given child email.
 */
package com.jalrenix.app.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.telecom.PhoneAccountHandle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * Dialog button clicks for choosing a call account and opening a child's location.
 */
public final class ChildDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AppCompatActivity activity;
    /**
     * For action 0 this is the first argument passed to dialNumber; for the other action it is the
     * child's email sent to the details screen.
     */
    public final String childEmail;
    public final Object payload;

    public ChildDialogClickListener(AppCompatActivity activity, String childEmail, Object payload, int action) {
        this.action = action;
        this.activity = activity;
        this.childEmail = childEmail;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (action == 0) {
            BedtimeLockActivity activity = (BedtimeLockActivity) this.activity;
            List handles = (List) payload;
            dialog.dismiss();
            // The which index must fall within the handles list; for example tapping the second
            // row dials with handles.get(1).
            activity.dialNumber(childEmail, (PhoneAccountHandle) handles.get(which));
        } else {
            ParentSignedInActivity activity = (ParentSignedInActivity) this.activity;
            String promotion = (String) payload;
            // With no child email, nothing is opened.
            if (childEmail != null) {
                Intent intent = new Intent(activity, ChildDetailsActivity.class);
                intent.putExtra("com.jalrenix.app.activities.PARENT_EMAIL_EXTRA", activity.currentUser.getEmail());
                // The payload string is sent as the child's name extra.
                intent.putExtra("com.jalrenix.app.activities.CHILD_NAME_EXTRA", promotion);
                intent.putExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA", childEmail);
                intent.putExtra("STARTING_TAB", "location");
                activity.startActivity(intent);
            }
        }
    }
}
