/*
 * Reacts to Firebase Realtime Database reads for ParentSignedInActivity, doing one fixed job per
 * instance that is chosen by the type given at construction. Results go back by writing straight
 * into the activity's public fields and views, so those views must exist before any listener
 * fires. The block types write a boolean flag on the matched node. The SOS setup type chains into
 * listenForSosAlerts, and the SOS type marks one alert handled and posts a dialog. onCancelled
 * follows the same switch to restore the UI, retry or stay silent.
 */
package com.jalrenix.app.activities;

import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.models.Child;
import com.jalrenix.app.models.Parent;

import java.util.ArrayList;
import java.util.Locale;

/**
 * {@code ValueEventListener} used by {@link ParentSignedInActivity}. The type
 * passed to the constructor selects what the listener does.
 *
 * Types:
 *   TYPE_PROFILE   — populates the parent profile fields
 *   TYPE_BLOCK1    — sets blockUninstall = true
 *   TYPE_BLOCK2    — sets blockUninstall = false
 *   TYPE_BLOCK3    — sets blockFactoryReset = true
 *   TYPE_BLOCK4    — sets blockFactoryReset = false
 *   TYPE_SOS_SETUP — starts listening for SOS alerts under the snapshot's key
 *   TYPE_SOS       — shows the first unhandled SOS alert
 *   any other type — populates the child list
 */
public final class ParentDataListener implements ValueEventListener {

    /**
     * Both callbacks switch on these values; any other int falls to the default branch, which
     * treats the snapshot as the child list.
     */
    static final int TYPE_PROFILE   = 0;
    static final int TYPE_BLOCK1    = 1;
    static final int TYPE_BLOCK2    = 2;
    static final int TYPE_BLOCK3    = 3;
    static final int TYPE_BLOCK4    = 4;
    static final int TYPE_SOS_SETUP = 5;
    static final int TYPE_SOS       = 6;

    /**
     * Fixed for the listener's life, so every update of a given instance runs the same branch.
     */
    public final int type;
    /**
     * Shared mutable target: results are written into this activity's fields and views rather than
     * returned.
     */
    public final ParentSignedInActivity activity;

    public ParentDataListener(ParentSignedInActivity activity, int type) {
        this.activity = activity;
        this.type     = type;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        // A missing snapshot is ignored by every branch except the child list, which shows its
        // empty-state layout instead.
        switch (type) {
            case TYPE_PROFILE:
                if (snapshot.exists()) {
                    // The snapshot is passed through androidx.activity.result.LogAndTextHelpers.firstChild and cast back
                    // before mapping; a null Parent still hides the shimmer so the screen never
                    // stays in its loading state.
                    Parent parent = ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getValue(Parent.class);
                    if (parent == null) {
                        activity.shimmerContainer.stopShimmer();
                        activity.shimmerContainer.setVisibility(android.view.View.GONE);
                        activity.contentLayout.setVisibility(android.view.View.VISIBLE);
                        return;
                    }
                    String name  = parent.getName();
                    activity.profileImageText = parent.getProfileImage();
                    activity.extraText  = parent.getCountry();
                    activity.extraTextTwo    = parent.getPhoneNumber();

                    // The loading UI is dismissed in both the null and non-null paths, here only
                    // after the profile fields are copied.
                    activity.shimmerContainer.stopShimmer();
                    activity.shimmerContainer.setVisibility(android.view.View.GONE);
                    activity.contentLayout.setVisibility(android.view.View.VISIBLE);

                    // A null name becomes an empty title, so later use of pendingTitle never sees
                    // null.
                    activity.pendingTitle = (name != null) ? name : "";
                }
                break;

            case TYPE_BLOCK1:
                // The flag is written as a child of the matched node's own reference, with no
                // completion listener, so a failed write goes unnoticed.
                if (snapshot.exists())
                    ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getRef().child("blockUninstall").setValue(true);
                break;

            case TYPE_BLOCK2:
                if (snapshot.exists())
                    ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getRef().child("blockUninstall").setValue(false);
                break;

            case TYPE_BLOCK3:
                if (snapshot.exists())
                    ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getRef().child("blockFactoryReset").setValue(true);
                break;

            case TYPE_BLOCK4:
                if (snapshot.exists())
                    ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getRef().child("blockFactoryReset").setValue(false);
                break;

            case TYPE_SOS_SETUP:
                // Starts the alert listener once this parent's node is found; if this read is
                // cancelled, onCancelled starts it all the same.
                if (snapshot.exists())
                    ParentSignedInActivity.listenForSosAlerts(activity,
                            ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getKey());
                break;

            case TYPE_SOS:
                if (!snapshot.exists()) return;
                // Each child's alerts are scanned in snapshot order; a missing or false handled
                // flag counts as unhandled.
                alerts:
                for (DataSnapshot child : snapshot.getChildren()) for (DataSnapshot alert : child.child("sosAlerts").getChildren()) {
                    // Skip already-handled alerts
                    Boolean handled = alert.child("handled").getValue(Boolean.class);
                    if (handled != null && handled) continue;

                    String childEmail = alert.child("childEmail").getValue(String.class);
                    String childName  = alert.child("childName").getValue(String.class);
                    // The name falls back to the email, then to a fixed label, e.g. an empty name
                    // with a null email gives "Your child".
                    if (childName == null || childName.isEmpty())
                        childName = childEmail != null ? childEmail : "Your child";

                    Double lat  = alert.child("latitude").getValue(Double.class);
                    Double lng  = alert.child("longitude").getValue(Double.class);
                    Long   ts   = alert.child("timestamp").getValue(Long.class);

                    String timeStr = "";
                    // The timestamp is read as epoch milliseconds in the device locale, so 21:05
                    // local time shows as "9:05 PM"; no timestamp leaves the string empty.
                    if (ts != null) {
                        java.text.SimpleDateFormat sdf =
                                new java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault());
                        timeStr = sdf.format(new java.util.Date(ts));
                    }

                    String locationStr;
                    String mapsUrl;
                    // Only exactly (0.0, 0.0) counts as no fix, so lat 51.5 with lng 0.0 is still
                    // shown; Locale.US keeps a dot separator, giving e.g. "51.50000, -0.12000".
                    if (lat != null && lng != null && !(lat == 0.0 && lng == 0.0)) {
                        locationStr = String.format(Locale.US, "%.5f, %.5f", lat, lng);
                        mapsUrl     = "https://www.google.com/maps?q=" + lat + "," + lng;
                    } else {
                        locationStr = "Location not available";
                        mapsUrl     = null;
                    }

                    final String fChildName = childName;
                    final String fChildEmail = childEmail;
                    final String fTimeStr = timeStr;
                    final String fLocationStr = locationStr;
                    final String fMapsUrl     = mapsUrl;

                    // Mark handled before showing the dialog
                    alert.getRef().child("handled").setValue(true);

                    // runOnUiThread runs the dialog at once if already on the UI thread, otherwise
                    // queues it; because the handled write was issued first, a later update skips
                    // this alert.
                    activity.runOnUiThread(new SosDialogRunnable(
                            this, fChildName, fChildEmail, fTimeStr, fLocationStr, fMapsUrl, 0));

                    break alerts; // Show only the first unhandled alert
                }
                break;

            default:
                // Child list
                if (snapshot.exists()) {
                    // A fresh list replaces the old one on each update, so removed children
                    // disappear; entries that do not map to Child are dropped.
                    activity.items = new ArrayList<>();
                    for (DataSnapshot data : snapshot.getChildren()) {
                        Child child = data.getValue(Child.class);
                        if (child != null) {
                            child.setUid(data.getKey());   // keep the snapshot key as the child's UID
                            activity.items.add(child);
                        }
                    }
                    // A node that exists but has no mappable children still shows the list view,
                    // now with zero entries.
                    activity.noKidsLayout.setVisibility(android.view.View.GONE);
                    activity.childrenList.setVisibility(android.view.View.VISIBLE);
                    activity.refreshChildList();
                } else {
                    activity.noKidsLayout.setVisibility(android.view.View.VISIBLE);
                    activity.childrenList.setVisibility(android.view.View.GONE);
                }
                break;
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {
        switch (type) {
            case TYPE_PROFILE:
                activity.shimmerContainer.stopShimmer();
                activity.shimmerContainer.setVisibility(android.view.View.GONE);
                activity.contentLayout.setVisibility(android.view.View.VISIBLE);
                Toast.makeText(activity, "Failed to load profile: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            // Failed block reads are dropped without feedback.
            case TYPE_BLOCK1:
            case TYPE_BLOCK2:
            case TYPE_BLOCK3:
            case TYPE_BLOCK4:
                break;
            case TYPE_SOS_SETUP:
                // Starts the alert listener all the same.
                ParentSignedInActivity.listenForSosAlerts(activity, activity.currentUser.getUid());
                break;
            case TYPE_SOS:
                break;
            // Unlike the success branch, a child-list failure also clears the shimmer and reveals
            // the content layout.
            default:
                activity.noKidsLayout.setVisibility(android.view.View.VISIBLE);
                activity.childrenList.setVisibility(android.view.View.GONE);
                activity.shimmerContainer.stopShimmer();
                activity.shimmerContainer.setVisibility(android.view.View.GONE);
                activity.contentLayout.setVisibility(android.view.View.VISIBLE);
                Toast.makeText(activity, "Failed to load children: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
