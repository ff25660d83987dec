/*
 * Applies realtime-database updates to a ChildSignedInActivity. The mode chosen at construction
 * decides which node the listener is treated as watching and which views it writes: 0 for
 * connection state, 1 for screen time, 2 for the app list, and any other value for focus mode.
 * Several instances are expected to share one activity, and each writes only its own fields and
 * views. Cancellation is handled only for modes 0 and 1.
 */
package com.jalrenix.app.activities;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.App;
import com.jalrenix.app.utils.ParentalControlUtils;

import androidx.core.content.ContextCompat;

/**
 * Unified listener implementation for child-status ValueEventListeners.
 * Each instance carries the listener role (modes 0-3) it implements.
 */
public final class ChildStatusListener implements ValueEventListener {
    /**
     * 0 is connection, 1 is screen time, 2 is the app list, and any other value, including a
     * negative one, selects focus mode.
     */
    public final int mode;
    public final ChildSignedInActivity activity;

    public ChildStatusListener(ChildSignedInActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onDataChange(DataSnapshot snapshot) {
        switch (mode) {
            case 0:
                // connection state
                {
                    Boolean connected = snapshot.getValue(Boolean.class);
                    // A missing or null value counts as disconnected.
                    activity.isConnected = (connected != null && connected);
                    // Acts only while the static pollingActive flag is set. Going offline
                    // schedules another SOS check; coming back online while the fallback contacts
                    // are still visible only updates the status text.
                    if (ChildSignedInActivity.pollingActive) {
                        if (!activity.isConnected) {
                            activity.scheduleSosCheck();
                        } else if (activity.sosFallbackLayout != null
                                && activity.sosFallbackLayout.getVisibility() == android.view.View.VISIBLE) {
                            activity.sosStatusText
                                    .setText("📶 Back online — sending your alert to your parent…");
                        }
                    }
                }
                return;
            case 1:
                // screen time
                {
                    if (snapshot.exists()) {
                        Long ms = snapshot.getValue(Long.class);
                        // Zero, negative and null values all show a zero duration, just as a
                        // missing node does.
                        if (ms != null && ms > 0) {
                            activity.totalScreenTimeText.setText(
                                    activity.formatDuration(ms));
                        } else {
                            activity.totalScreenTimeText.setText(
                                    activity.formatDuration(0L));
                        }
                    } else {
                        activity.totalScreenTimeText.setText(
                                activity.formatDuration(0L));
                    }
                }
                return;
            case 2:
                // app list
                {
                    // The list is rebuilt from scratch on every change, so apps removed from the
                    // database also drop out of appList.
                    activity.appList.clear();

                    int totalBlocked = 0;
                    int totalLimited = 0;

                    if (snapshot.exists()) {
                        for (DataSnapshot props : snapshot.getChildren()) {
                            App app = props.getValue(App.class);
                            // Skip entries with missing package names
                            if (app != null && ParentalControlUtils.isNonEmpty(app.getPackageName())) {
                                activity.appList.add(app);

                                // One app can count toward both totals. For example, a blocked app
                                // with a 30-minute limit adds one to blocked and one to limited.
                                if (app.isBlocked()) {
                                    totalBlocked++;
                                }
                                if (app.getDailyLimitMinutes() > 0) {
                                    totalLimited++;
                                }
                            }
                        }
                    }

                    activity.blockedCountText.setText(String.valueOf(totalBlocked));
                    activity.limitedCountText.setText(String.valueOf(totalLimited));

                    // Runs after appList has been rebuilt, so the refresh sees the new list.
                    activity.refreshScreenTime();
                }
                return;
            default:
                // focus mode
                {
                    if (snapshot.exists()) {
                        // Only an enabled child that is true shows Active. A false, absent or null
                        // value shows Off, just as a missing node does.
                        Boolean enabled = snapshot.child("enabled").getValue(Boolean.class);
                        if (enabled != null && enabled) {
                            activity.focusModeStatusText.setText("Active");
                            activity.focusModeStatusText.setTextColor(
                                    ContextCompat.getColor(activity, R.color.success_green));
                        } else {
                            activity.focusModeStatusText.setText("Off");
                            activity.focusModeStatusText.setTextColor(
                                    ContextCompat.getColor(activity, R.color.text_slate_light));
                        }
                    } else {
                        activity.focusModeStatusText.setText("Off");
                        activity.focusModeStatusText.setTextColor(
                                ContextCompat.getColor(activity, R.color.text_slate_light));
                    }
                }
        }
    }

    @Override
    public final void onCancelled(DatabaseError error) {
        switch (mode) {
            case 0:
                Log.e("ChildSignedInTAG",
                        "SOS .info/connected listener cancelled: "
                                + error.getMessage());
                return;
            case 1:
                {
                    activity.totalScreenTimeText.setText(
                            activity.formatDuration(0L));
                }
                return;
            // Cancellation of the app-list and focus-mode listeners is ignored, so their views
            // keep the values last shown.
            default:
                return;
        }
    }
}
