/*
 * One-shot receiver for ACTION_USER_UNLOCKED that NotificationChannelCreator registers while the
 * user is locked; it holds that Application so it can run the deferred Firebase initialisation and
 * then the remote config flags, and then it calls ParentalControlUtils.earlyBootStart.
 */
package com.jalrenix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrenix.app.utils.FirebaseInitializer;
import com.jalrenix.app.utils.ParentalControlUtils;

class UserUnlockedReceiver extends BroadcastReceiver {

    public static final int RECEIVER_FLAG = 0;
    public final NotificationChannelCreator creator;

    public UserUnlockedReceiver(NotificationChannelCreator creator) {
        this.creator = creator;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Unregister immediately — one-shot, not needed again
        try {
            // Unregistering first means a repeated broadcast cannot run initFirebase again; an
            // exception here, such as the one thrown when the receiver is already unregistered, is
            // ignored and init goes on.
            context.unregisterReceiver(this);
        } catch (Exception ignored) {}
        // Run the deferred Firebase init, then the remote config flags.
        FirebaseInitializer.initialize(new DeferredInitRunnable(this, 3), new DeferredInitRunnable(creator, 0));
        FirebaseInitializer.guardMainLooper();
        // Notify ParentalControlUtils that the user is unlocked.
        ParentalControlUtils.earlyBootStart(context, "user_unlocked");
    }
}
