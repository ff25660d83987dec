/*
 * Handles the mode-selection screen: action 0 closes it, 1 and 2 select parent or child mode, and
 * any other action starts sign-up for the selected mode.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.view.View;

/**
 * Parent/child mode toggles and start button on mode-selection screen.
 */
public final class ModeSelectionClickListener implements View.OnClickListener {
    public final int action;
    public final ModeSelectionActivity activity;

    public ModeSelectionClickListener(ModeSelectionActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (action == 0) {
            activity.finish();
        } else if (action == 1) {
            // The two flags are always set as an opposite pair, so at most one mode is selected;
            // the activity is then passed to updateModeSelection.
            activity.parentSelected = true;
            activity.childSelected = false;
            ModeSelectionActivity.applySelectionStyles(activity);
        } else if (action == 2) {
            activity.childSelected = true;
            activity.parentSelected = false;
            ModeSelectionActivity.applySelectionStyles(activity);
        } else {
            // With neither mode selected the start button does nothing. Otherwise the
            // PARENT_SIGN_UP extra tells SignUpActivity the chosen mode, true for parent.
            if (activity.parentSelected) {
                Intent intent = new Intent(activity, SignUpActivity.class);
                intent.putExtra("com.jalrenix.app.utils.PARENT_SIGN_UP", true);
                activity.startActivity(intent);
            } else if (activity.childSelected) {
                Intent intent = new Intent(activity, SignUpActivity.class);
                intent.putExtra("com.jalrenix.app.utils.PARENT_SIGN_UP", false);
                activity.startActivity(intent);
            }
        }
    }
}
