/*
 * Handles a successful settings write by switching on action. Action 0 does nothing, and any other
 * value shows a "Settings saved" toast through the target fragment's context.
 */
package com.jalrenix.app.activities;

import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;

import app.monitor.ContentFilteringFragment;

public final class SettingsSaveListener implements OnSuccessListener<Void> {
    public final Object target;
    public final int action;

    public SettingsSaveListener(Object target, int action) {
        this.target = target;
        this.action = action;
    }

    @Override
    public void onSuccess(Void unused) {
        switch (action) {
            case 0:
                // Empty success listener
                break;
            default:
                // For any nonzero action, target must be a ContentFilteringFragment, or this cast
                // throws ClassCastException.
                ContentFilteringFragment fragment = (ContentFilteringFragment) target;
                Toast.makeText(fragment.context, "Settings saved", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
