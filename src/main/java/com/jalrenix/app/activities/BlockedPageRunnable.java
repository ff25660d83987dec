/*
 * Runs, on the UI thread, one of the two actions the page requests through SafeSearchBridge.
 * Action 0 loads the blocked page into the activity's WebView, and any other value sends the user
 * to the home screen.
 */
package com.jalrenix.app.activities;

import android.content.Intent;

public final class BlockedPageRunnable implements Runnable {

    public final SafeSearchBridge bridge;
    public final int action; // 0=showBlocked, 1=goHome

    public BlockedPageRunnable(SafeSearchBridge bridge, int action) {
        this.bridge = bridge;
        this.action = action;
    }

    @Override
    public final void run() {
        SafeSearchBridge b = bridge;
        switch (action) {
            case 0:
                // Nothing happens when the activity has no WebView.
                if (b.activity.webView != null)
                    YouTubeBlockedActivity.showSearchBlocked(b.activity, b.activity.webView);
                break;
            default:
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                // NEW_TASK lets the home intent start outside this activity's task.
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                b.activity.startActivity(home);
                break;
        }
    }
}
