/*
 * Handles database reads made from ChildDetailsActivity and picks one of four jobs by action.
 * Every branch acts only when the snapshot exists: it passes the snapshot through LogAndTextHelpers.firstChild and uses
 * the resulting DataSnapshot as the record. Action 0 clears a child's protection flags and deletes
 * the child's node. Action 1 attaches live listeners to the online flag and the last sync time,
 * which the activity removes when it is destroyed.
 * Action 2 fills the activity's status texts from the child's policies and locks or unlocks the
 * feature cards. Any other value caches the parent's name and profile image for the profile
 * dialog. Only action 0 reports a cancelled read.
 */
package com.jalrenix.app.activities;

import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.models.Parent;

public final class ChildDetailsDataListener implements com.google.firebase.database.ValueEventListener {
    public final int action;
    public final ChildDetailsActivity activity;
    private android.content.res.ColorStateList deviceStatusDefaultColors;

    // Action 0 = remove the child record
    // Action 1 = online / last sync listeners
    // Action 2 = Status data monitoring
    // Other actions = Parent profile updater

    public ChildDetailsDataListener(ChildDetailsActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        final ChildDetailsActivity activity = this.activity;
        switch (action) {
            case 0:
                if (snapshot.exists()) {
                    // The record's own reference is used, so every write below goes to that one
                    // child's node.
                    DataSnapshot childSnapshot = (DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot);
                    DatabaseReference childRef = childSnapshot.getRef();

                    // 1. Disable uninstall protection
                    childRef.child("blockUninstall").setValue(false);
                    // 2. Unlock the screen lock
                    childRef.child("screenLock/locked").setValue(false);
                    // 3. Remove child node
                    childRef.removeValue().addOnCompleteListener(new CompletionListener(this, 1));
                }
                break;
            case 1:
                if (snapshot.exists()) {
                    DataSnapshot childSnap = (DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot);
                    // With a null key, no listeners are attached.
                    String childId = childSnap.getKey();
                    if (childId != null) {
                        DatabaseReference fbRef = FirebaseDatabase.getInstance().getReference("users/childs/".concat(childId));
                        // Both listeners receive the same two single-element arrays, so a value
                        // that one listener stores can be seen by the other.
                        final long[] lastSyncMs = {0};
                        final boolean[] isOnline = {false};

                        // addValueEventListener keeps firing on every change to isOnline, not just
                        // once, until the activity removes both listeners in onDestroy.
                        activity.statusRef = fbRef;
                        activity.onlineListener = fbRef.child("isOnline").addValueEventListener(new ChildDataListener(this, isOnline, lastSyncMs, 0));

                        // This listener uses a different ChildDataListener constructor, with the
                        // arrays passed in the opposite order.
                        activity.lastSyncListener = fbRef.child("lastSync").addValueEventListener(new ChildDataListener(this, lastSyncMs, isOnline));
                    }
                }
                break;
            case 2:
                if (snapshot.exists()) {
                    DataSnapshot childSnapshot = (DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot);

                    // 1. Update Device Status
                    if (activity.deviceStatusText != null) {
                        // A missing isOnline reads as null and shows as Offline.
                        Boolean isOnline = childSnapshot.child("isOnline").getValue(Boolean.class);
                        Long lastSync = childSnapshot.child("lastSync").getValue(Long.class);

                        String statusStr = (isOnline != null && isOnline) ? "Online" : "Offline";
                        String syncStr = "Unknown";
                        // A null, zero or negative lastSync leaves the text as Unknown.
                        if (lastSync != null && lastSync > 0) {
                            // Example: lastSync 150000 ms ago gives diff 150000. That is under
                            // 3600000, so 150000 / 60000 = 2 and the text is "2m ago"; integer
                            // division drops the remainder. A diff of 7200000 gives "2h ago".
                            long diff = System.currentTimeMillis() - lastSync;
                            if (diff < 60000) syncStr = "Just now";
                            else if (diff < 3600000) syncStr = (diff / 60000) + "m ago";
                            else if (diff < 86400000) syncStr = (diff / 3600000) + "h ago";
                            else {
                                // At a day or older, this shows an absolute date with US month
                                // names in the device's default time zone.
                                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MMM dd, HH:mm", java.util.Locale.US);
                                syncStr = sdf.format(new java.util.Date(lastSync));
                            }
                        }
                        activity.deviceStatusText.setText("Device: " + statusStr + " • Last sync: " + syncStr);
                    }

                    // 2. Update Content Filtering
                    DataSnapshot filteringPolicyShot = childSnapshot.child("contentFilteringPolicy");
                    if (filteringPolicyShot.exists()) {
                        String mode = filteringPolicyShot.child("presetMode").getValue(String.class);
                        if (mode != null && activity.contentFilteringStatusText != null) {
                            // Capitalises the first letter and lowercases the rest, so "STRICT"
                            // becomes "Strict".
                            mode = mode.substring(0, 1).toUpperCase() + mode.substring(1).toLowerCase();
                            // "custom" in any letter case becomes "Custom Rules"; every other mode
                            // goes through LogAndTextHelpers.concat with " Mode".
                            if (mode.equalsIgnoreCase("custom")) mode = "Custom Rules";
                            else mode = androidx.activity.result.LogAndTextHelpers.concat(mode, " Mode");
                            activity.contentFilteringStatusText.setText(mode);
                            activity.contentFilteringStatusText.setTextColor(android.graphics.Color.parseColor("#12B76A")); // Success green
                        }
                    } else if (activity.contentFilteringStatusText != null) {
                        activity.contentFilteringStatusText.setText("Offline");
                        activity.contentFilteringStatusText.setTextColor(android.graphics.Color.parseColor("#667085"));
                    }

                    // 3. Update Focus Mode
                    DataSnapshot focusPolicyShot = childSnapshot.child("focusModePolicy");
                    if (activity.focusModeStatusText != null) {
                        if (focusPolicyShot.exists()) {
                            Boolean enabled = focusPolicyShot.child("enabled").getValue(Boolean.class);
                            if (enabled != null && enabled) {
                                // A missing startNowEndTime counts as 0, which makes remainingMs
                                // negative, so the schedule check runs instead.
                                Long startNowEndTime = focusPolicyShot.child("startNowEndTime").getValue(Long.class);
                                long now = System.currentTimeMillis();
                                long endTime = startNowEndTime != null ? startNowEndTime : 0;
                                long remainingMs = endTime - now;

                                if (remainingMs > 0) {
                                    // Example: 150000 ms left shows "Active (2m left)". Under a
                                    // minute left shows "0m left".
                                    long remainingMins = remainingMs / 60000;
                                    activity.focusModeStatusText.setText("Active (" + remainingMins + "m left)");
                                    activity.focusModeStatusText.setTextColor(android.graphics.Color.parseColor("#12B76A"));
                                } else {
                                    boolean schedulesExist = focusPolicyShot.child("schedules").exists() &&
                                            focusPolicyShot.child("schedules").getChildrenCount() > 0;
                                    // A schedules node with children shows "Scheduled Mode",
                                    // otherwise "Standby", both in the same green as Active.
                                    if (schedulesExist) {
                                        activity.focusModeStatusText.setText("Scheduled Mode");
                                        activity.focusModeStatusText.setTextColor(android.graphics.Color.parseColor("#12B76A"));
                                    } else {
                                        activity.focusModeStatusText.setText("Standby");
                                        activity.focusModeStatusText.setTextColor(android.graphics.Color.parseColor("#12B76A"));
                                    }
                                }
                            } else {
                                activity.focusModeStatusText.setText("Disabled");
                                activity.focusModeStatusText.setTextColor(android.graphics.Color.parseColor("#667085"));
                            }
                        } else {
                            // A missing focus policy and one with enabled false or absent look the
                            // same.
                            activity.focusModeStatusText.setText("Disabled");
                            activity.focusModeStatusText.setTextColor(android.graphics.Color.parseColor("#667085"));
                        }
                    }

                    // 4. Update Bedtime & Lock Screen
                    DataSnapshot bedtimePolicyShot = childSnapshot.child("bedtimePolicy");
                    if (activity.bedtimeStatusText != null) {
                        if (bedtimePolicyShot.exists()) {
                            Boolean enabled = bedtimePolicyShot.child("enabled").getValue(Boolean.class);
                            if (enabled != null && enabled) {
                                String start = bedtimePolicyShot.child("startTime").getValue(String.class);
                                String end = bedtimePolicyShot.child("endTime").getValue(String.class);

                                // Both times are needed to show the range; if either is missing,
                                // only "Active" is shown.
                                if (start != null && end != null) {
                                    activity.bedtimeStatusText.setText(androidx.activity.result.LogAndTextHelpers.concatThree(start, " – ", end));
                                } else {
                                    activity.bedtimeStatusText.setText("Active");
                                }
                                activity.bedtimeStatusText.setTextColor(android.graphics.Color.parseColor("#12B76A"));
                            } else {
                                activity.bedtimeStatusText.setText("Disabled");
                                activity.bedtimeStatusText.setTextColor(android.graphics.Color.parseColor("#667085"));
                            }
                        } else {
                            activity.bedtimeStatusText.setText("Disabled");
                            activity.bedtimeStatusText.setTextColor(android.graphics.Color.parseColor("#667085"));
                        }
                    }

                    // 5. Check if child has logged in and update card locks
                    Long lastSync = childSnapshot.child("lastSync").getValue(Long.class);
                    // lastSync is read again here even when deviceStatusText was null in step 1. A
                    // null or 0 value counts as not logged in.
                    boolean hasNotLoggedIn = (lastSync == null || lastSync == 0);

                    if (hasNotLoggedIn) {
                        // Change status text with warning indicator
                        if (deviceStatusDefaultColors == null) deviceStatusDefaultColors = activity.deviceStatusText.getTextColors();
                        activity.deviceStatusText.setText("⚠️ Child has not logged in yet");
                        activity.deviceStatusText.setTextColor(0xFFEF4444); // Red/Danger indicator

                        // Lock cards
                        ChildDetailsActivity.setCardEnabled(activity, activity.appsCard, false);
                        ChildDetailsActivity.setCardEnabled(activity, activity.locationCard, false);
                        ChildDetailsActivity.setCardEnabled(activity, activity.activityLogCard, false);
                        ChildDetailsActivity.setCardEnabled(activity, activity.focusModeCard, false);
                        ChildDetailsActivity.setCardEnabled(activity, activity.wellBeingCard, false);
                        ChildDetailsActivity.setCardEnabled(activity, activity.appInstallControlCard, false);
                        ChildDetailsActivity.setCardEnabled(activity, activity.contentFilteringCard, false);
                        ChildDetailsActivity.setCardEnabled(activity, activity.sosHistoryCard, false);
                        ChildDetailsActivity.setCardEnabled(activity, activity.bedtimeCard, false);
                    } else {
                        if (deviceStatusDefaultColors != null && activity.deviceStatusText != null) {
                            activity.deviceStatusText.setTextColor(deviceStatusDefaultColors);
                        }
                        // Unlock cards
                        ChildDetailsActivity.setCardEnabled(activity, activity.appsCard, true);
                        ChildDetailsActivity.setCardEnabled(activity, activity.locationCard, true);
                        ChildDetailsActivity.setCardEnabled(activity, activity.activityLogCard, true);
                        ChildDetailsActivity.setCardEnabled(activity, activity.focusModeCard, true);
                        ChildDetailsActivity.setCardEnabled(activity, activity.wellBeingCard, true);
                        ChildDetailsActivity.setCardEnabled(activity, activity.appInstallControlCard, true);
                        ChildDetailsActivity.setCardEnabled(activity, activity.contentFilteringCard, true);
                        ChildDetailsActivity.setCardEnabled(activity, activity.sosHistoryCard, true);
                        ChildDetailsActivity.setCardEnabled(activity, activity.bedtimeCard, true);
                    }
                }
                break;
            default:
                if (snapshot.exists()) {
                    DataSnapshot parentShot = (DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot);
                    // Parent fields are mapped from the record; a null result changes nothing.
                    Parent refreshedParent = parentShot.getValue(Parent.class);
                    if (refreshedParent != null) {
                        // A null name is stored as an empty string, while the profile image is
                        // stored as is and may be null. ChildMoreMenuClickListener passes both
                        // into the profile dialog.
                        activity.lastStatusText = refreshedParent.getName() != null ? refreshedParent.getName() : "";
                        activity.lastSyncText = refreshedParent.getProfileImage();
                    }
                }
                break;
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {
        // Only the removal read shows an error toast. Cancelled reads for the other actions are
        // silent.
        if (action == 0) {
            String msg = "Database error: " + error.getMessage();
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
