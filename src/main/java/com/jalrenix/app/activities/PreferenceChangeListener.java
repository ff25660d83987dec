/*
 * Watches shared preferences for the internetPaused key. On each change it reads the new value and
 * posts a PauseStateRunnable in mode 2 with it to the YouTube-blocked activity's UI thread. Other
 * keys are ignored.
 */
package com.jalrenix.app.activities;

import android.content.SharedPreferences;

import runnables.PauseStateRunnable;

/**
 * Forwards changes of the internet-pause preference to the UI thread.
 */
public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final YouTubeBlockedActivity activity;

    public PreferenceChangeListener(YouTubeBlockedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences p, String key) {
        if ("internetPaused".equals(key)) {
            // A removed or missing key reads as false, meaning not paused.
            boolean nowPaused = p.getBoolean("internetPaused", false);
            activity.runOnUiThread(new PauseStateRunnable(2, activity, nowPaused));
        }
    }
}
