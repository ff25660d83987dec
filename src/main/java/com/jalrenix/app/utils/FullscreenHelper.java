/*
 * Forwards a fullscreen request with mode value 1 and the caller's callback to the activity.
 */
package com.jalrenix.app.utils;

import android.app.Activity;

public abstract class FullscreenHelper {

    public static void requestFullscreen(Activity activity, FullScreenRequestCallback callback) {
        activity.requestFullscreenMode(1, callback);
    }
}
