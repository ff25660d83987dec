/*
 * Reacts to a snapshot of app install requests for PendingApprovalActivity, looking for requests
 * whose package name matches the activity's packageName. Action 0 is a watcher: it ignores
 * snapshots once the activity is finishing or destroyed, and closes the activity only when a
 * request is approved or denied. A pending or missing request leaves it open. Any other action is
 * a one-time check that always reports the outcome in a toast, including "still pending" and "not
 * found". On approval, both modes open the app's launch intent if the package manager has one,
 * then finish.
 */
package com.jalrenix.app.activities;

import com.jalrenix.app.models.AppInstallRequest;

public final class AppRequestStatusListener implements com.google.firebase.database.ValueEventListener {
    public final int action;
    public final PendingApprovalActivity activity;

    public AppRequestStatusListener(PendingApprovalActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
        final PendingApprovalActivity activity = this.activity;
        switch (action) {
            case 0:
                // Prevent firing if already navigating away
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Returns at the first matching request that has a final status. A match with any
                // other status is skipped and the loop continues, so a later duplicate for the
                // same package can still decide the outcome.
                for (com.google.firebase.database.DataSnapshot s : snapshot.getChildren()) {
                    AppInstallRequest req = s.getValue(AppInstallRequest.class);
                    // packageName is the receiver of equals, so a request with a null package name
                    // simply does not match.
                    if (req != null && activity.pendingPackage.equals(req.getPackageName())) {
                        if ("approved".equalsIgnoreCase(req.getStatus())) {
                            android.widget.Toast.makeText(activity, "Approved! Opening app...", android.widget.Toast.LENGTH_SHORT).show();
                            // getLaunchIntentForPackage returns null when the package has no
                            // launcher activity or is not installed. In that case the toast
                            // promises to open the app, but the activity only finishes.
                            android.content.Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.pendingPackage);
                            if (launch != null) {
                                activity.startActivity(launch);
                            }
                            activity.finish(); // Close PendingApprovalActivity
                            return;
                        } else if ("denied".equalsIgnoreCase(req.getStatus())) {
                            android.widget.Toast.makeText(activity,
                                    "Parent denied this request.", android.widget.Toast.LENGTH_SHORT).show();
                            activity.finish();
                            return;
                        }
                    }
                }
                break;
            default:
                // Unlike action 0, this loop returns at the first matching request whatever its
                // status, so only the first duplicate counts.
                for (com.google.firebase.database.DataSnapshot child : snapshot.getChildren()) {
                    AppInstallRequest request = child.getValue(AppInstallRequest.class);
                    if (request != null && activity.pendingPackage.equals(request.getPackageName())) {
                        if ("approved".equalsIgnoreCase(request.getStatus())) {
                            android.widget.Toast.makeText(activity, "Approved! Opening app...", android.widget.Toast.LENGTH_SHORT).show();
                            // Try to open the newly approved app!
                            android.content.Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.pendingPackage);
                            if (launch != null) {
                                activity.startActivity(launch);
                            }
                            activity.finish();
                        } else if ("denied".equalsIgnoreCase(request.getStatus())) {
                            android.widget.Toast.makeText(activity, "Parent denied this request.", android.widget.Toast.LENGTH_SHORT).show();
                            activity.finish();
                        } else {
                            android.widget.Toast.makeText(activity, "Still pending parent approval.", android.widget.Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                }
                // This is reached only when no child in the snapshot has a non-null request for
                // this package, including when the snapshot is empty.
                android.widget.Toast.makeText(activity, "Request not found.", android.widget.Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Read errors are ignored in both modes, so a failed read leaves the activity open and shows
     * no message.
     */
    @Override
    public void onCancelled(com.google.firebase.database.DatabaseError error) {
        // No-op
    }
}
