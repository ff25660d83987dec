/*
 * Routes clicks on the settings screen by the action code fixed at construction: 0 goes back, 1
 * opens the language dialog, 2 handles logout, 3 opens About, and every other value opens the PIN
 * dialog for removing the app. Logout and removal both go through PasswordValidationDialog under
 * their own fragment tags. Looking up the tag before each show keeps repeated taps from stacking
 * several copies of the same dialog.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.jalrenix.app.kids.R;

import app.dialogs.LanguageSelectionDialog;
import app.dialogs.PasswordValidationDialog;

// Click handler for the settings items: back, language, logout, about and remove app.
public final class SettingsClickListener implements View.OnClickListener {
    public final int action;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                activity.onBackPressed();
                break;
            case 1:
                if (activity.getSupportFragmentManager().findFragmentByTag(
                        "com.jalrenix.app.utils.LANGUAGE_SELECTION_DIALOG_FRAGMENT_TAG") == null) {
                    LanguageSelectionDialog languageDialog = new LanguageSelectionDialog();
                    languageDialog.setCancelable(false);
                    // Not cancelable, so the user must finish the dialog itself to leave it.
                    languageDialog.show(activity.getSupportFragmentManager(),
                            "com.jalrenix.app.utils.LANGUAGE_SELECTION_DIALOG_FRAGMENT_TAG");
                }
                break;
            case 2:
                // Without a settings PIN, logout has to go through the parent unpairing.
                if (com.jalrenix.app.utils.ParentalControlUtils
                        .getKidSafeString(activity, "com.jalrenix.app.utils.SETTINGS_PIN", "").isEmpty()) {
                    AlertDialog logoutDialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.logout)
                            .setMessage(R.string.logout_needs_parent_unpair)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    logoutDialog.show();
                    // Kept in appDialog so the activity holds a reference to the dialog it is
                    // showing.
                    activity.appDialog = logoutDialog;
                    break;
                }
                // The logout tag differs from the removal tag, so each flow checks for, and shows,
                // only its own dialog instance.
                if (activity.getSupportFragmentManager().findFragmentByTag("LOGOUT_PIN") == null) {
                    PasswordValidationDialog logoutPinDialog = new PasswordValidationDialog();
                    logoutPinDialog.setCancelable(false);
                    logoutPinDialog.show(activity.getSupportFragmentManager(), "LOGOUT_PIN");
                }
                break;
            case 3:
                // The flag is set true before About is launched for a result under request code
                // 4713.
                activity.awaitingResult = true;
                activity.startActivityForResult(new Intent(activity, AboutActivity.class), 4713);
                break;
            default:
                // Any action code other than 0 to 3 lands here, so unexpected values open the
                // removal PIN dialog.
                if (activity.getSupportFragmentManager().findFragmentByTag("REMOVE_APP_PIN") == null) {
                    PasswordValidationDialog removeAppPinDialog = new PasswordValidationDialog();
                    removeAppPinDialog.setCancelable(false);
                    removeAppPinDialog.show(activity.getSupportFragmentManager(), "REMOVE_APP_PIN");
                }
                break;
        }
    }
}
