/*
 * Failure listener for the App Check token fetch started in initFirebase; it passes the exception
 * to LogAndTextHelpers.logError with a message prefix and stores degradedReason = APP_CHECK_FAILED in the
 * com.jalrenix.app.cache preferences of the Application it holds.
 */
package com.jalrenix.app;

import androidx.activity.result.LogAndTextHelpers;

import com.google.android.gms.tasks.OnFailureListener;

public final class AppCheckFailureListener implements OnFailureListener {

    public final NotificationChannelCreator creator;

    public AppCheckFailureListener(NotificationChannelCreator creator) {
        this.creator = creator;
    }

    @Override
    public final void onFailure(Exception exception) {
        NotificationChannelCreator creator = this.creator;
        LogAndTextHelpers.logError(exception, new StringBuilder("App Check token FAILED: "), "KidShieldLog");
        // Record that the app runs degraded because App Check failed.
        try {
            // The write goes through creator.getSharedPreferences, so CachedPreferences may serve
            // it when its flag is on; apply() writes asynchronously, and any exception is
            // swallowed so the listener never throws.
            android.content.SharedPreferences sp =
                creator.getSharedPreferences("com.jalrenix.app.cache", android.content.Context.MODE_PRIVATE);
            sp.edit().putString("degradedReason", "APP_CHECK_FAILED").apply();
        } catch (Exception ignored) {
        }
    }
}
