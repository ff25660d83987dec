/*
 * Moves the WebView's fullscreen video in and out of a container on YouTubeBlockedActivity,
 * keeping its state in the activity's customView and customViewCallback fields. onShowCustomView
 * swaps the WebView for the container, forces sensor landscape and sets immersive system-UI flags.
 * onHideCustomView undoes each of those steps and then notifies the stored callback, so WebView
 * can tear down its own fullscreen view.
 */
package com.jalrenix.app.activities;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebChromeClient;

public final class FullscreenChromeClient extends WebChromeClient {

    public final YouTubeBlockedActivity activity;

    public FullscreenChromeClient(YouTubeBlockedActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view is held at a time. A second request is refused at once by reporting
        // its view as hidden, and the first view stays in place.
        if (activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        activity.customView = view;
        activity.customViewCallback = callback;
        activity.webView.setVisibility(View.GONE);
        activity.fullscreenContainer.setVisibility(View.VISIBLE);
        activity.fullscreenContainer.addView(activity.customView);
        // Sensor landscape still lets the device flip between the two landscape directions. The
        // hide path resets this to UNSPECIFIED.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public final void onHideCustomView() {
        // A repeated hide call does nothing, because the first call clears customView.
        if (activity.customView == null) return;
        activity.fullscreenContainer.removeView(activity.customView);
        activity.customView = null;
        activity.fullscreenContainer.setVisibility(View.GONE);
        activity.webView.setVisibility(View.VISIBLE);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // The callback fires only after the layout, system UI and orientation are restored. It is
        // then dropped, so it runs at most once per show.
        if (activity.customViewCallback != null) {
            activity.customViewCallback.onCustomViewHidden();
            activity.customViewCallback = null;
        }
    }
}
