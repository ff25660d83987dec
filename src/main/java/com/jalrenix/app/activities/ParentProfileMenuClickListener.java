/*
 * Handles the four items of the parent profile popup, selected by the action code, and always
 * dismisses the popup first. Action 0 opens the profile details dialog, filled from fields of the
 * parent activity. Action 1 opens the language selection dialog, 2 starts AboutActivity, and any
 * other action opens a non-cancelable logout confirmation. Dialogs are shown through the
 * activity's support fragment manager under fixed tags.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.DialogFragment;

import com.jalrenix.app.kids.R;

import callbacks.ActivityCallback;
import app.dialogs.ConfirmationDialog;
import app.dialogs.LanguageSelectionDialog;
import app.dialogs.ProfileDetailsDialog;

/**
 * Actions of the parent profile popup menu.
 */
public final class ParentProfileMenuClickListener implements View.OnClickListener {
    public final int action;
    public final ParentSignedInActivity activity;
    /**
     * Every branch dismisses this popup before acting, so it doesn't stay over the next dialog or
     * screen.
     */
    public final PopupWindow popup;

    public ParentProfileMenuClickListener(ParentSignedInActivity activity, PopupWindow popup, int action) {
        this.action = action;
        this.activity = activity;
        this.popup = popup;
    }

    @Override
    public void onClick(View view) {
        if (action == 0) {
            popup.dismiss();
            ProfileDetailsDialog profileDetailsDialog = new ProfileDetailsDialog();
            Bundle bundle = new Bundle();
            // Bundle keys are filled from activity fields: NAME from pendingTitle, PROFILE_IMAGE
            // from profileImageText, and COUNTRY and PHONE from extraText and extraTextTwo.
            bundle.putString("NAME", activity.pendingTitle);
            bundle.putString("EMAIL", activity.currentUser.getEmail());
            bundle.putString("PROFILE_IMAGE", activity.profileImageText);
            bundle.putString("COUNTRY", activity.extraText);
            bundle.putString("PHONE", activity.extraTextTwo);
            profileDetailsDialog.setArguments(bundle);
            // The dialog reports back to the activity through an ActivityCallback created with
            // code 8.
            profileDetailsDialog.listener = new ActivityCallback(activity, 8);
            profileDetailsDialog.show(activity.getSupportFragmentManager(), "ProfileDetailsDialogFragment");
        } else if (action == 1) {
            popup.dismiss();
            DialogFragment dialogFragment = new LanguageSelectionDialog();
            // Not cancelable, so back or an outside touch can't close it; it closes only through
            // its own controls.
            dialogFragment.setCancelable(false);
            dialogFragment.show(
                    activity.getSupportFragmentManager(),
                    "com.jalrenix.app.utils.LANGUAGE_SELECTION_DIALOG_FRAGMENT_TAG");
        } else if (action == 2) {
            popup.dismiss();
            Intent intent = new Intent(activity, AboutActivity.class);
            activity.startActivity(intent);
        } else {
            popup.dismiss();
            ConfirmationDialog confirmationDialog = new ConfirmationDialog();
            Bundle args = new Bundle();
            // The title is the logout string plus a question mark. The message and button label go
            // in under the CONFIRMATION_* keys alongside it.
            args.putString("com.jalrenix.app.utils.CONFIRMATION_TITLE", activity.getString(R.string.logout) + "?");
            args.putString(
                    "com.jalrenix.app.utils.CONFIRMATION_MESSAGE",
                    "You can log back in anytime to manage your child\u2019s device.");
            args.putString("com.jalrenix.app.utils.CONFIRMATION_BTN_TEXT", activity.getString(R.string.logout));
            confirmationDialog.setArguments(args);
            confirmationDialog.setCancelable(false);
            confirmationDialog.show(activity.getSupportFragmentManager(), "com.jalrenix.app.utils.CONFIRMATION_FRAGMENT_TAG");
        }
    }
}
