/*
 * Routes a tap on one of the child-details feature cards to the screen it opens. Each instance
 * holds the owning ChildDetailsActivity and an integer action, and onClick switches on that
 * action. For most values it hands a new fragment and a title to activity.showFragment. Action 5
 * instead queries the database for the child by the email in the activity's launch intent, and
 * leaves the result to a ChildDataListener. Any value outside 0 to 8 only shows a toast saying the
 * child has not logged in yet.
 */
package com.jalrenix.app.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.monitor.ActivityLogFragment;
import app.monitor.AppInstallRequestsFragment;
import app.monitor.AppsFragment;
import app.monitor.BedtimeFragment;
import app.monitor.ContentFilteringFragment;
import app.monitor.FocusModeFragment;
import app.monitor.LocationFragment;
import app.monitor.SosHistoryFragment;
import app.monitor.WellBeingReportsFragment;

public final class ChildDetailsMenuClickListener implements View.OnClickListener {
    public final ChildDetailsActivity activity;
    /**
     * Selects the branch in onClick. Values 0 to 8 each open one screen, and every other value
     * falls to the not-logged-in toast.
     */
    public final int action;

    public ChildDetailsMenuClickListener(ChildDetailsActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        final ChildDetailsActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.showFragment(new AppsFragment(), "Apps Installed");
                break;
            case 1:
                activity.showFragment(new LocationFragment(), "Real-Time Location");
                break;
            case 2:
                activity.showFragment(new ActivityLogFragment(), "Activity Log");
                break;
            case 3:
                activity.showFragment(new AppInstallRequestsFragment(), "App Install Requests");
                break;
            case 4:
                activity.showFragment(new FocusModeFragment(), "Focus Mode");
                break;
            case 5:
                // Read email at click-time
                WellBeingReportsFragment wbFrag = new WellBeingReportsFragment();
                Bundle wbBundle = new Bundle();
                String wbChildEmail = activity.getIntent()
                        .getStringExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA");
                // If the launch intent has no email extra, this case does nothing at all: no
                // query, no screen and no toast.
                if (wbChildEmail != null) {
                    // This is a one-time query on users/childs for records whose email field
                    // equals the extra. The empty bundle, the new fragment and action 2 go to
                    // ChildDataListener, which decides what is shown once the result arrives.
                    com.google.firebase.database.FirebaseDatabase.getInstance()
                            .getReference("users/childs")
                            .orderByChild("email")
                            .equalTo(wbChildEmail)
                            .addListenerForSingleValueEvent(
                                    new ChildDataListener(activity, wbBundle, wbFrag, 2)
                            );
                }
                break;
            case 6:
                activity.showFragment(new ContentFilteringFragment(), "Protection Strategy");
                break;
            case 7:
                activity.showFragment(new SosHistoryFragment(), "SOS Alert History");
                break;
            case 8:
                activity.showFragment(new BedtimeFragment(), "Bedtime & Lock Screen");
                break;
            default:
                // Any action value without its own case lands here.
                Toast.makeText(activity, "Child has not logged in yet", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
