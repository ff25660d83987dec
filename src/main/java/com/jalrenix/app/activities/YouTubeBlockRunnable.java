/*
 * Posted task for the YouTube-blocked screen: action 0 hides its splash view, and any other action
 * asks the system to stop the YouTube app.
 */
package com.jalrenix.app.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;

/**
 * Hides the blocked-screen view or stops the YouTube app.
 */
public final class YouTubeBlockRunnable implements Runnable {
    public final int action;
    public final YouTubeBlockedActivity activity;

    public YouTubeBlockRunnable(YouTubeBlockedActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (action == 0) {
            activity.splashView.setVisibility(View.GONE);
        } else {
            try {
                ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                // Two stop attempts run in turn: killBackgroundProcesses for the package, then an
                // am force-stop command. An exception in either ends the block without further
                // steps.
                if (am != null) am.killBackgroundProcesses("com.google.android.youtube");
                Runtime.getRuntime().exec(new String[]{"am", "force-stop", "com.google.android.youtube"});
            } catch (Exception e) {
            }
        }
    }
}
