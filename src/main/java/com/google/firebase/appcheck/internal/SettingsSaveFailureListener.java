/*
 * The app's own failure listener for a settings write, placed by the shrinker in this library
 * package. Case 1 is the content-filtering policy save: it tells the parent the save failed (the
 * success side is SettingsSaveListener's "Settings saved").
 */
package com.google.firebase.appcheck.internal;

import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

import app.monitor.ContentFilteringFragment;

public final class SettingsSaveFailureListener implements OnFailureListener {
    /** The ContentFilteringFragment (case 1). */
    public final Object target;
    public final int kind;

    public SettingsSaveFailureListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onFailure(Exception e) {
        switch (this.kind) {
            case 1: {
                ContentFilteringFragment fragment = (ContentFilteringFragment) this.target;
                Log.e("ContentFilteringFragment", "Failed to save settings: " + e.getMessage());
                if (fragment.context != null) {
                    Toast.makeText(fragment.context, "Failed to save settings", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default:
                return;
        }
    }
}
