/*
 * Runs as a posted task from the splash activity and decides which screen follows it. Step 0 reads
 * the remembered-login flag from the "AppPrefs" preferences and the current Firebase user. It
 * sends a remembered, signed-in user to the parent or child home screen and everyone else to
 * login. Any other step goes straight to login. Both paths do nothing once the splash activity is
 * already finishing, so a late run starts no screen.
 */
package com.jalrenix.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Splash-screen navigation to the login or signed-in activity.
 */
public final class SplashNavigator implements Runnable {
    /**
     * Selects the branch in run(): 0 is the full routing decision, and any other value is the
     * plain jump to login.
     */
    public final int step;
    public final SplashAnimatedActivity activity;

    public SplashNavigator(SplashAnimatedActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (step == 0) {
            if (!activity.isFinishing()) {
                SharedPreferences prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                boolean isUserRemembered = prefs.getBoolean("isLoggedIn", false);
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                Intent nextActivityIntent;
                // Both the stored flag and a live Firebase session are required; for example
                // isLoggedIn true with no current user falls to the else branch and goes to login.
                if (isUserRemembered && (currentUser != null)) {
                    String userType = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("userType", "");
                    // Either a userType of "parent" or the IS_PARENT flag marks a parent; an empty
                    // or other userType with IS_PARENT false goes to the child screen.
                    boolean isKidsParent = "parent".equals(userType)
                            || activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("IS_PARENT", false);
                    if (isKidsParent) {
                        nextActivityIntent = new Intent(activity, ParentSignedInActivity.class);
                    } else {
                        nextActivityIntent = new Intent(activity, ChildSignedInActivity.class);
                    }
                } else {
                    // Clears a stale remembered flag when the Firebase session is gone, so the
                    // next launch doesn't treat the user as remembered.
                    if ((currentUser == null) && isUserRemembered) {
                        activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                                .edit().putBoolean("isLoggedIn", false).apply();
                    }
                    nextActivityIntent = new Intent(activity, LoginActivity.class);
                }
                activity.startActivity(nextActivityIntent);
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // Finishing the splash takes it off the back stack, so Back from the next screen
                // doesn't return here.
                activity.finish();
            }
            return;
        }
        if (!activity.isFinishing()) {
            Intent i = new Intent(activity, LoginActivity.class);
            activity.startActivity(i);
            activity.finish();
        }
    }
}
