/*
 * Handles taps on the entries of the child-details overflow popup. Every branch first dismisses
 * the PopupWindow and then opens one thing. Action 0 opens a profile dialog filled from the
 * activity's cached fields and the signed-in user, 1 opens a language picker, 2 starts the about
 * screen, and any other value opens a logout confirmation. The dialogs are shown on the activity's
 * support fragment manager under fixed tags, and those tags are what is used to find them again.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.jalrenix.app.kids.R;

import callbacks.ActivityCallback;
import app.dialogs.ConfirmationDialog;
import app.dialogs.LanguageSelectionDialog;
import app.dialogs.ProfileDetailsDialog;

public final class ChildMoreMenuClickListener implements View.OnClickListener {
    public final ChildDetailsActivity activity;
    public final int action;
    public final PopupWindow window;

    public ChildMoreMenuClickListener(ChildDetailsActivity activity, PopupWindow window, int action) {
        this.activity = activity;
        this.action = action;
        this.window = window;
    }

    @Override
    public void onClick(View v) {
        final ChildDetailsActivity activity = this.activity;
        final PopupWindow window = this.window;
        switch (action) {
            case 0:
                window.dismiss();
                ProfileDetailsDialog dialog = new ProfileDetailsDialog();

                // Pass Profile Data and register callback
                Bundle args = new Bundle();
                // NAME and PROFILE_IMAGE come from lastStatusText and lastSyncText.
                // ChildDetailsDataListener's parent-profile branch fills these with the parent's
                // name and profile image, so until that read has finished they hold whatever the
                // activity started with.
                args.putString("NAME", activity.lastStatusText);
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                // With no signed-in user, an empty string is passed instead of null.
                args.putString("EMAIL", currentUser != null ? currentUser.getEmail() : "");
                args.putString("PROFILE_IMAGE", activity.lastSyncText);

                dialog.setArguments(args);
                // The callback is attached before show, so it is already in place when the dialog
                // starts.
                dialog.listener = new ActivityCallback(activity, 6);

                dialog.show(activity.getSupportFragmentManager(), "ProfileDetailsDialogFragment");
                break;
            case 1:
                window.dismiss();
                androidx.fragment.app.DialogFragment languageDialog = new LanguageSelectionDialog();
                // Because it is not cancelable, back presses and outside taps do not close the
                // dialog. Only the dialog itself can dismiss it.
                languageDialog.setCancelable(false);
                languageDialog.show(activity.getSupportFragmentManager(),
                        "com.jalrenix.app.utils.LANGUAGE_SELECTION_DIALOG_FRAGMENT_TAG");
                break;
            case 2:
                window.dismiss();
                Intent aboutIntent = new Intent(activity, AboutActivity.class);
                activity.startActivity(aboutIntent);
                break;
            // Covers every action above 2. Only the message is supplied here, and what happens on
            // confirm belongs to ConfirmationDialog.
            default:
                window.dismiss();
                ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                Bundle logoutArgs = new Bundle();
                logoutArgs.putString("com.jalrenix.app.utils.CONFIRMATION_MESSAGE", activity.getString(R.string.do_you_want_to_logout));
                confirmationDialog.setArguments(logoutArgs);
                // Also not cancelable, so the user has to answer the logout question explicitly.
                confirmationDialog.setCancelable(false);
                confirmationDialog.show(activity.getSupportFragmentManager(), "com.jalrenix.app.utils.CONFIRMATION_FRAGMENT_TAG");
                break;
        }
    }
}
