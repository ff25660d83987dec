/*
 * Routes Firebase Realtime Database value events to many screens, dialogs, a receiver and a
 * service from one listener class. The integer dispatchId, fixed at construction, picks the
 * branch, and the stored target is cast to the type that branch expects. onDataChange reads the
 * snapshot and then does one of several things: it updates the target's fields, lists, adapters or
 * views, writes values back to the database, posts a notification, or deletes records. onCancelled
 * reacts to load failures for a few of the same ids. Whoever builds a handler must pair each id
 * with a matching target, or the cast in that branch throws ClassCastException.
 */
package com.jalrenix.app.activities;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.LogAndTextHelpers;
import androidx.appcompat.widget.FormFieldTextWatcher;

import app.ui.adapters.AppListAdapter;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.broadcasts.AdminReceiver;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.Child;
import com.jalrenix.app.models.LocationHistory;
import com.jalrenix.app.models.SafeZone;
import com.jalrenix.app.models.User;
import com.jalrenix.app.services.GeoFencingForegroundService;
import com.jalrenix.app.utils.ParentalControlUtils;
import com.jalrenix.app.utils.UserLookupListener;

import androidx.core.content.ContextCompat;
import androidx.core.app.NotificationCompat;

import app.dialogs.ExtraDetailsDialog;
import app.dialogs.SafeZonesSheet;

import app.monitor.AppsFragment;
import app.monitor.ContactsFragment;
import app.monitor.ContentFilteringFragment;
import app.monitor.LocationHistoryListener;
import app.monitor.WellBeingReportsFragment;


import androidx.recyclerview.widget.RecyclerView;

import tasks.LocationHistoryRunnable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

/**
 * One listener type serves every caller, so all behaviour depends on the (dispatchId, target)
 * pair. Both callbacks read the two final fields into locals before switching on the id.
 */
public final class FirebaseValueHandler implements ValueEventListener {
    /**
     * Selects the branch in both callbacks. Ids 0 through 10 have explicit cases in onDataChange.
     * Any other value falls into its default branch, which treats the target as a
     * UserLookupListener.
     */
    public final int dispatchId;
    /**
     * The object each branch reads or mutates, typed only as Object. Its runtime type must match
     * dispatchId: for example, 3 needs a SafeZonesSheet, 7 a LocationHistoryListener and 10 a
     * GeoFencingForegroundService.
     */
    public final Object target;

    /**
     * Stores the pair without checking it; a mismatch only surfaces when a callback arrives and
     * casts the target.
     */
    public FirebaseValueHandler(Object target, int dispatchId) {
        this.dispatchId = dispatchId;
        this.target = target;
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
        // Only ids 3, 6, 7 and 8 react to a cancelled query. All other ids, including the default
        // listener, ignore the error.
        int id = this.dispatchId;
        Object source = this.target;
        switch (id) {
            case 3:
                // The safe-zone and history failures (ids 3 and 7) are only logged, so those
                // screens keep whatever they last showed.
                Log.e("SavedZonesBottomSheet", "Failed to fetch safe zones", databaseError.toException());
                return;
            case 6:
                // Id 6 tells the user through a short toast, built on the context field held by
                // the content filtering fragment.
                Toast.makeText(((ContentFilteringFragment) source).context, "Failed to load settings.", Toast.LENGTH_SHORT).show();
                return;
            case 7:
                Log.e("LocationFragmentTAG", "Failed to load history: " + databaseError.getMessage());
                return;
            case 8:
                WellBeingReportsFragment wellBeingReportsFragment = (WellBeingReportsFragment) source;
                // The fragment may already be detached when the error arrives, so the empty state
                // is shown only while it is still added.
                if (wellBeingReportsFragment.isAdded()) {
                    wellBeingReportsFragment.showEmptyState();
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onDataChange(DataSnapshot dataSnapshot) {
        String syncLabel;
        long blockedCount;
        int id = this.dispatchId;
        Object source = this.target;
        switch (id) {
            case 0:
                DebouncedTextWatcher debouncedTextWatcher = (DebouncedTextWatcher) source;
                // Id 0 reduces the snapshot to a yes/no flag: the activity's sosAlertsListener
                // becomes true exactly when the queried node exists.
                debouncedTextWatcher.activity.sosAlertsListener = dataSnapshot.exists();
                boolean listening = debouncedTextWatcher.activity.sosAlertsListener;
                return;
            case 1:
                // Id 1 acts only when the query matched. It writes the receiver's adminRemoved
                // flag into appDeleted, under the reference of the snapshot returned by LogAndTextHelpers.firstChild.
                if (dataSnapshot.exists()) {
                    ((DataSnapshot) LogAndTextHelpers.firstChild(dataSnapshot)).getRef().child("appDeleted").setValue(Boolean.valueOf(((AdminReceiver) source).adminRemoved));
                    return;
                }
                return;
            case 2:
                // For id 2 the target is a FormFieldTextWatcher whose target field holds the dialog. The dialog's
                // pending flag simply mirrors whether the node exists.
                ExtraDetailsDialog extraDetailsDialog = (ExtraDetailsDialog) ((FormFieldTextWatcher) source).target;
                extraDetailsDialog.pending = dataSnapshot.exists();
                return;
            case 3:
                SafeZonesSheet safeZonesSheet = (SafeZonesSheet) source;
                // A sheet detached before the data arrives is left untouched.
                if (safeZonesSheet.isAdded()) {
                    // Both collections are cleared before refilling, so each refresh replaces the
                    // stale zones instead of appending duplicates. A missing snapshot leaves the
                    // sheet empty.
                    safeZonesSheet.zones.clear();
                    HashMap zoneStatus = safeZonesSheet.zoneMap;
                    zoneStatus.clear();
                    if (dataSnapshot.exists()) {
                        DataSnapshot childSnapshot = (DataSnapshot) LogAndTextHelpers.firstChild(dataSnapshot);
                        DataSnapshot zonesSnapshot = childSnapshot.child("safeZones");
                        DataSnapshot zoneStatusSnapshot = childSnapshot.child("safeZoneStatus");
                        // Each zone's database key becomes its id, and entries that deserialize to
                        // null are skipped.
                        for (DataSnapshot zoneSnapshot : zonesSnapshot.getChildren()) {
                            SafeZone safeZone = zoneSnapshot.getValue(SafeZone.class);
                            if (safeZone != null) {
                                safeZone.setId(zoneSnapshot.getKey());
                                safeZonesSheet.zones.add(safeZone);
                            }
                        }
                        // Status is keyed by zone id. Entries missing a key or an isInside Boolean
                        // are skipped, so such a zone simply has no entry in the map.
                        for (DataSnapshot statusEntry : zoneStatusSnapshot.getChildren()) {
                            String key = statusEntry.getKey();
                            Boolean inside = statusEntry.child("isInside").getValue(Boolean.class);
                            if (key != null && inside != null) {
                                zoneStatus.put(key, inside);
                            }
                        }
                    }
                    // The empty view and the list swap visibility depending on whether any zone
                    // was loaded, so exactly one of them is visible.
                    if (safeZonesSheet.zones.isEmpty()) {
                        safeZonesSheet.emptyView.setVisibility(View.VISIBLE);
                        safeZonesSheet.safeZonesList.setVisibility(View.GONE);
                    } else {
                        safeZonesSheet.emptyView.setVisibility(View.GONE);
                        safeZonesSheet.safeZonesList.setVisibility(View.VISIBLE);
                    }
                    AppListAdapter appListAdapter = safeZonesSheet.zonesAdapter;
                    if (zoneStatus == null) {
                        zoneStatus = new HashMap();
                    }
                    // The adapter gets the very map object the sheet holds, not a copy. Later
                    // changes to the sheet's map are therefore seen by the adapter.
                    appListAdapter.zoneStates = zoneStatus;
                    // Without this notification the list would keep drawing the previous zones and
                    // states.
                    appListAdapter.notifyDataSetChanged();
                    return;
                }
                return;
            case 4:
                // Id 4 ignores a missing snapshot, so the fragment keeps its last app list.
                if (dataSnapshot.exists()) {
                    DataSnapshot childSnapshot = (DataSnapshot) LogAndTextHelpers.firstChild(dataSnapshot);
                    AppsFragment appsFragment = (AppsFragment) source;
                    Child child = childSnapshot.getValue(Child.class);
                    if (child != null && child.getApps() != null) {
                        appsFragment.apps = child.getApps();
                        // Null elements are stripped so that filtering and the summary never meet
                        // a null app.
                        appsFragment.apps.removeAll(Collections.singleton(null));
                    } else {
                        // A child with no apps, or one that fails to deserialize, resets the list
                        // to empty rather than keeping old data.
                        appsFragment.apps = new ArrayList<>();
                    }
                    AppsFragment fragment = (AppsFragment) source;
                    // filteredApps is reset to the full list. Filters and the summary are
                    // re-applied only once the adapter exists; before that, the data is stored but
                    // not shown.
                    if (fragment.filteredApps != null) {
                        fragment.filteredApps.clear();
                        fragment.filteredApps.addAll(fragment.apps);
                        if (fragment.adapter != null) {
                            fragment.applyFilters();
                            fragment.updateSummary();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 5:
                if (dataSnapshot.exists()) {
                    Child child = ((DataSnapshot) LogAndTextHelpers.firstChild(dataSnapshot)).getValue(Child.class);
                    ContactsFragment contactsFragment = (ContactsFragment) source;
                    // The contacts are cleared before refilling, so repeated events do not
                    // duplicate entries.
                    contactsFragment.contacts.clear();
                    if (child.getContacts() != null) {
                        contactsFragment.contacts.addAll(child.getContacts());
                    }
                    if (contactsFragment.contacts.isEmpty()) {
                        contactsFragment.emptyText.setVisibility(View.VISIBLE);
                        contactsFragment.contactsList.setVisibility(View.GONE);
                    } else {
                        contactsFragment.emptyText.setVisibility(View.GONE);
                        contactsFragment.contactsList.setVisibility(View.VISIBLE);
                    }
                    // The adapter may not exist yet. The contacts are still stored and the
                    // visibility toggle above still runs.
                    RecyclerView.Adapter contactAdapter = contactsFragment.recyclerListAdapter;
                    if (contactAdapter != null) {
                        contactAdapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                return;
            case 6:
                if (dataSnapshot.exists()) {
                    DataSnapshot childSnapshot = (DataSnapshot) LogAndTextHelpers.firstChild(dataSnapshot);
                    ContentFilteringFragment contentFilteringFragment = (ContentFilteringFragment) source;
                    // The key of the matched child node is kept in childId on the fragment.
                    contentFilteringFragment.childId = childSnapshot.getKey();
                    DataSnapshot policySnapshot = childSnapshot.child("contentFilteringPolicy");
                    if (policySnapshot.exists()) {
                        // syncing is raised around the programmatic switch updates and lowered
                        // once every switch has been set.
                        contentFilteringFragment.syncing = true;
                        String presetMode = policySnapshot.child("presetMode").getValue(String.class);
                        // A policy with no presetMode is treated as custom.
                        if (presetMode == null) {
                            presetMode = "custom";
                        }
                        // All four preset views are reset to the default style first, so that only
                        // the chosen one ends up highlighted.
                        contentFilteringFragment.applyDefaultTextStyle(contentFilteringFragment.presetStudyButton);
                        contentFilteringFragment.applyDefaultTextStyle(contentFilteringFragment.presetBalancedText);
                        contentFilteringFragment.applyDefaultTextStyle(contentFilteringFragment.presetStrictText);
                        contentFilteringFragment.applyDefaultTextStyle(contentFilteringFragment.presetCustomText);
                        String presetModeLower = presetMode.toLowerCase();
                        int presetIndex;
                        // Maps the lowercased mode to an index. For example, "Strict" becomes
                        // "strict" and then 1, which picks presetStrictText. Unknown text becomes
                        // -1, which falls through to presetCustomText.
                        switch (presetModeLower) {
                            case "balanced":
                                presetIndex = 0;
                                break;
                            case "strict":
                                presetIndex = 1;
                                break;
                            case "study":
                                presetIndex = 2;
                                break;
                            default:
                                presetIndex = -1;
                                break;
                        }
                        // Index 0 picks presetBalancedText, 1 presetStrictText, 2
                        // presetStudyButton, and anything else presetCustomText.
                        TextView textView = presetIndex != 0 ? presetIndex != 1 ? presetIndex != 2 ? contentFilteringFragment.presetCustomText : contentFilteringFragment.presetStudyButton : contentFilteringFragment.presetStrictText : contentFilteringFragment.presetBalancedText;
                        if (textView != null) {
                            // Styling errors are swallowed so that the rest of the policy still
                            // loads.
                            try {
                                textView.setBackgroundTintList(ContextCompat.getColorStateList(contentFilteringFragment.context, R.color.primary_blue));
                                textView.setTextColor(ContextCompat.getColor(contentFilteringFragment.context, R.color.white));
                            } catch (Exception ignored) {
                            }
                        }
                        DataSnapshot categoriesSnapshot = policySnapshot.child("categories");
                        // Each category switch gets the Boolean stored under its key. A missing
                        // key yields null, which is passed to setSwitchState unchanged.
                        contentFilteringFragment.setSwitchState(contentFilteringFragment.adultContentSwitch, categoriesSnapshot.child("adultContent").getValue(Boolean.class));
                        contentFilteringFragment.setSwitchState(contentFilteringFragment.socialMediaSwitch, categoriesSnapshot.child("socialMedia").getValue(Boolean.class));
                        contentFilteringFragment.setSwitchState(contentFilteringFragment.gamingSwitch, categoriesSnapshot.child("gaming").getValue(Boolean.class));
                        contentFilteringFragment.setSwitchState(contentFilteringFragment.onlineGamblingSwitch, categoriesSnapshot.child("onlineGambling").getValue(Boolean.class));
                        contentFilteringFragment.setSwitchState(contentFilteringFragment.videoStreamingSwitch, categoriesSnapshot.child("videoStreaming").getValue(Boolean.class));
                        contentFilteringFragment.setSwitchState(contentFilteringFragment.shortVideoAppsSwitch, categoriesSnapshot.child("shortVideoApps").getValue(Boolean.class));
                        contentFilteringFragment.setSwitchState(contentFilteringFragment.messagingChatSwitch, categoriesSnapshot.child("messagingChat").getValue(Boolean.class));
                        contentFilteringFragment.setSwitchState(contentFilteringFragment.onlineDatingSwitch, categoriesSnapshot.child("onlineDating").getValue(Boolean.class));
                        contentFilteringFragment.setSwitchState(contentFilteringFragment.unsafeWebsitesSwitch, categoriesSnapshot.child("unsafeWebsites").getValue(Boolean.class));
                        DataSnapshot advancedSnapshot = policySnapshot.child("advancedSafety");
                        // The advanced safety switches come from a separate advancedSafety node,
                        // read the same way.
                        contentFilteringFragment.setSwitchState(contentFilteringFragment.safeSearchSwitch, advancedSnapshot.child("safeSearch").getValue(Boolean.class));
                        contentFilteringFragment.setSwitchState(contentFilteringFragment.youtubeRestrictedSwitch, advancedSnapshot.child("youtubeRestrictedMode").getValue(Boolean.class));
                        contentFilteringFragment.syncing = false;
                    }
                    // Today's report key uses a four-digit year and two-digit month and day, in US
                    // locale and the device's time zone. It must match the key under
                    // wellbeingReports/daily for the count to be found.
                    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                    DataSnapshot totalBlockedSnapshot = childSnapshot.child("wellbeingReports").child("daily").child(today).child("blocked").child("totalBlockedCount");
                    // A missing count, or one that cannot be read as a Long, counts as 0.
                    if (totalBlockedSnapshot.exists() && totalBlockedSnapshot.getValue() != null) {
                        try {
                            blockedCount = totalBlockedSnapshot.getValue(Long.class).longValue();
                        } catch (Exception e) {
                            blockedCount = 0;
                        }
                    } else {
                        blockedCount = 0;
                    }
                    DataSnapshot statusSnapshot = childSnapshot.child("contentFilteringStatus");
                    // The status node's blockedTodayCount is added on top of the daily report
                    // count. For example, a report count of 12 plus a status count of 3 shows
                    // "Blocked Today: 15".
                    if (statusSnapshot.exists()) {
                        String protectionState = statusSnapshot.child("protectionState").getValue(String.class);
                        Integer blockedToday = statusSnapshot.child("blockedTodayCount").getValue(Integer.class);
                        if (blockedToday != null) {
                            blockedCount += blockedToday.intValue();
                        }
                        // "active" and "app_filter" both show green "Protection Active", and
                        // "backup_active" shows orange. Any other value, including null, shows
                        // "Offline".
                        if ("active".equals(protectionState)) {
                            contentFilteringFragment.protectionStatusText.setText("Protection Active");
                            contentFilteringFragment.protectionStatusText.setTextColor(ContextCompat.getColor(contentFilteringFragment.context, R.color.brand_green));
                        } else if ("app_filter".equals(protectionState)) {
                            contentFilteringFragment.protectionStatusText.setText("Protection Active");
                            contentFilteringFragment.protectionStatusText.setTextColor(ContextCompat.getColor(contentFilteringFragment.context, R.color.brand_green));
                        } else if ("backup_active".equals(protectionState)) {
                            contentFilteringFragment.protectionStatusText.setText("Backup Protection Active");
                            contentFilteringFragment.protectionStatusText.setTextColor(ContextCompat.getColor(contentFilteringFragment.context, R.color.warning_orange));
                        } else {
                            contentFilteringFragment.protectionStatusText.setText("Offline");
                            contentFilteringFragment.protectionStatusText.setTextColor(ContextCompat.getColor(contentFilteringFragment.context, R.color.text_slate_dark));
                        }
                        contentFilteringFragment.blockedTodayText.setText("Blocked Today: " + blockedCount);
                    } else if (blockedCount > 0) {
                        contentFilteringFragment.blockedTodayText.setText("Apps Blocked Today: " + blockedCount);
                    }
                    Long lastSync = childSnapshot.child("lastSync").getValue(Long.class);
                    // Elapsed time picks the label. 150000 ms gives "2m ago", 7200000 ms gives "2h
                    // ago", and a day or more gives an absolute month-day-time string. A lastSync
                    // in the future makes elapsed negative, which lands in "Just now".
                    if (lastSync != null && lastSync.longValue() > 0) {
                        long elapsed = System.currentTimeMillis() - lastSync.longValue();
                        if (elapsed < 60000) {
                            syncLabel = "Just now";
                        } else if (elapsed < 3600000) {
                            syncLabel = (elapsed / 60000) + "m ago";
                        } else if (elapsed < 86400000) {
                            syncLabel = (elapsed / 3600000) + "h ago";
                        } else {
                            syncLabel = new SimpleDateFormat("MMM dd, HH:mm", Locale.US).format(new Date(lastSync.longValue()));
                        }
                        if (contentFilteringFragment.lastSyncText != null) {
                            contentFilteringFragment.lastSyncText.setText("Last Sync: " + syncLabel);
                            return;
                        }
                        return;
                    }
                    // A missing or non-positive lastSync shows "Unknown".
                    if (contentFilteringFragment.lastSyncText != null) {
                        contentFilteringFragment.lastSyncText.setText("Last Sync: Unknown");
                        return;
                    }
                    return;
                }
                return;
            case 7:
                // points and timestamps are parallel lists: index i in one always matches index i
                // in the other, because both are appended together.
                ArrayList points = new ArrayList();
                ArrayList timestamps = new ArrayList();
                LatLng previous = null;
                // Keep only points at least 80 m away from the last kept one
                for (DataSnapshot historySnapshot : dataSnapshot.getChildren()) {
                    LocationHistory locationHistory = historySnapshot.getValue(LocationHistory.class);
                    if (locationHistory != null) {
                        LatLng current = new LatLng(locationHistory.getLatitude(), locationHistory.getLongitude());
                        // The first readable point is always kept and becomes the reference.
                        if (previous == null) {
                            points.add(current);
                            timestamps.add(Long.valueOf(locationHistory.getTimestamp()));
                            previous = current;
                        } else {
                            float[] distance = new float[1];
                            Location.distanceBetween(previous.latitude, previous.longitude, current.latitude, current.longitude, distance);
                            // Distance is measured from the last kept point, not the last one
                            // seen. For points at 0, 50 and 100 m along a line, 0 is kept, 50 is
                            // dropped because 50 < 80, and 100 is kept because it lies 100 m from
                            // 0.
                            if (distance[0] >= 80.0f) {
                                points.add(current);
                                timestamps.add(Long.valueOf(locationHistory.getTimestamp()));
                                previous = current;
                            }
                        }
                    }
                }
                LocationHistoryListener locationHistoryListener = (LocationHistoryListener) source;
                // Filtering runs on the callback thread and the result is handed to the UI thread.
                // With no activity attached, the result is dropped.
                Activity activity = locationHistoryListener.fragment.activity;
                if (activity != null) {
                    // The runnable receives this handler, both lists and the listener's childId.
                    activity.runOnUiThread(new LocationHistoryRunnable(this, points, timestamps, locationHistoryListener.label));
                    return;
                }
                return;
            case 8:
                WellBeingReportsFragment wellBeingReportsFragment = (WellBeingReportsFragment) source;
                if (wellBeingReportsFragment.isAdded()) {
                    // A missing report node shows the empty state right away.
                    if (!dataSnapshot.exists()) {
                        wellBeingReportsFragment.showEmptyState();
                        return;
                    }
                    // Only children whose key appears in dayKeys are kept. If none match, the
                    // empty state is shown instead of chips.
                    wellBeingReportsFragment.usageByKey.clear();
                    boolean found = false;
                    for (DataSnapshot daySnapshot : dataSnapshot.getChildren()) {
                        String key = daySnapshot.getKey();
                        if (wellBeingReportsFragment.dayKeys.contains(key)) {
                            wellBeingReportsFragment.usageByKey.put(key, daySnapshot);
                            found = true;
                        }
                    }
                    if (!found) {
                        wellBeingReportsFragment.showEmptyState();
                        return;
                    }
                    wellBeingReportsFragment.loadingLayout.setVisibility(View.GONE);
                    // The chips are rebuilt on every event, so the old views are removed first to
                    // avoid duplicates.
                    wellBeingReportsFragment.dayChips.removeAllViews();
                    SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.US);
                    // The loop walks dayKeys, not the snapshot, so every configured day gets a
                    // chip, including days with no data.
                    Iterator it = wellBeingReportsFragment.dayKeys.iterator();
                    while (it.hasNext()) {
                        String dayKey = (String) it.next();
                        TextView dayView = new TextView(wellBeingReportsFragment.requireContext());
                        try {
                            // A key that does not parse as a date is labelled "Day".
                            dayView.setText(dayFormat.format(dateParser.parse(dayKey)));
                        } catch (Exception e) {
                            dayView.setText("Day");
                        }
                        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                        // Sizes are given in dp and scaled by density. At density 2.0 a chip is
                        // 128 by 80 px with 8 px margins.
                        layoutParams.width = (int) (64.0f * wellBeingReportsFragment.getResources().getDisplayMetrics().density);
                        layoutParams.height = (int) (40.0f * wellBeingReportsFragment.getResources().getDisplayMetrics().density);
                        int margin = (int) (4.0f * wellBeingReportsFragment.getResources().getDisplayMetrics().density);
                        layoutParams.setMargins(margin, margin, margin, margin);
                        // Weight 1.0 lets the columns share the grid's width evenly.
                        layoutParams.columnSpec = GridLayout.spec(Integer.MIN_VALUE, 1.0f);
                        dayView.setLayoutParams(layoutParams);
                        dayView.setGravity(17);
                        dayView.setTextSize(14.0f);
                        // The click handler gets the fragment, the chip and its day key, so a tap
                        // can show that day's report.
                        dayView.setOnClickListener(new MultiScreenClickListener(wellBeingReportsFragment, dayView, dayKey));
                        dayView.setBackgroundResource(R.drawable.bg_btn_secondary);
                        dayView.setTextColor(-10063739);
                        dayView.setTypeface(Typeface.create("sans-serif-medium", 0));
                        wellBeingReportsFragment.dayChips.addView(dayView);
                        // Clicking the previously selected day's chip replays its click handling,
                        // so the same day stays shown after the rebuild.
                        if (dayKey.equals(wellBeingReportsFragment.selectedDay)) {
                            dayView.performClick();
                        }
                    }
                    return;
                }
                return;
            case 9:
                Objects.toString(dataSnapshot.getValue());
                if (dataSnapshot.exists()) {
                    SnapshotDispatchListener dispatchListener = (SnapshotDispatchListener) source;
                    // For id 9 the target is a SnapshotDispatchListener. Its target field holds
                    // the service and its payload holds the child's name.
                    GeoFencingForegroundService service = (GeoFencingForegroundService) dispatchListener.target;
                    String childName = (String) dispatchListener.payload;
                    dataSnapshot.getKey();
                    Objects.toString(dataSnapshot.getValue());
                    // Only a non-null value that is Boolean true raises an alert; false or null
                    // leaves the branch silently.
                    if (dataSnapshot.getValue() != null && ((Boolean) dataSnapshot.getValue()).booleanValue()) {
                        // The notification opens ParentSignedInActivity at the location view,
                        // adding the child's name, and email when the service knows it.
                        Intent intent = new Intent(service, ParentSignedInActivity.class);
                        intent.putExtra("OPEN_LOCATION", true);
                        intent.putExtra("com.jalrenix.app.utils.CHILD_NAME_EXTRA", childName);
                        String childEmail = service.childEmail;
                        if (childEmail != null) {
                            intent.putExtra("com.jalrenix.app.utils.CHILD_EMAIL_EXTRA", childEmail);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent pendingIntent = PendingIntent.getActivity(service, 1001, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        // A null name falls back to "Your child".
                        String message = (childName == null ? "Your child" : childName).concat(" has left the Safe Zone! Tap to see their live location.");
                        NotificationManager notificationManager = (NotificationManager) service.getSystemService("notification");
                        // Channels exist only from API 26. Older versions post without one.
                        if (Build.VERSION.SDK_INT >= 26) {
                            NotificationChannel channel = com.google.firebase.messaging.AppNotificationChannels.safeZoneChannel();
                            com.google.firebase.messaging.AppNotificationChannels.describeSafeZoneChannel(channel);
                            com.google.firebase.messaging.AppNotificationChannels.enableVibration(channel);
                            channel.setVibrationPattern(new long[]{0, 500, 200, 500});
                            if (notificationManager != null) {
                                notificationManager.createNotificationChannel(channel);
                            }
                        }
                        // The builder targets the "safe_zone_alerts" channel.
                        NotificationCompat.Builder alertNotificationBuilder = new NotificationCompat.Builder(service, "safe_zone_alerts");
                        alertNotificationBuilder.setSmallIcon(R.drawable.ic_kidsafe);
                        alertNotificationBuilder.setContentTitle("\u26a0\ufe0f Safe Zone Alert");
                        alertNotificationBuilder.setContentText(message);
                        NotificationCompat.BigTextStyle expandedTextStyle = new NotificationCompat.BigTextStyle();
                        expandedTextStyle.bigText(message);
                        alertNotificationBuilder.setStyle(expandedTextStyle);
                        alertNotificationBuilder.setPriority(1);
                        alertNotificationBuilder.setCategory("alarm");
                        alertNotificationBuilder.setAutoCancel(true);
                        alertNotificationBuilder.setContentIntent(pendingIntent);
                        alertNotificationBuilder.setDefaults(3);
                        alertNotificationBuilder.setColor(-1754827);
                        if (notificationManager != null) {
                            // The fixed id 9001 means a new alert replaces the previous one
                            // instead of stacking.
                            notificationManager.notify(9001, alertNotificationBuilder.build());
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 10:
                // Id 10 resets both fence flags under the matched child's location node to false,
                // then stops the service. The writes are issued before stopSelf.
                if (dataSnapshot.exists()) {
                    String childKey = ((DataSnapshot) LogAndTextHelpers.firstChild(dataSnapshot)).getKey();
                    GeoFencingForegroundService geoFencingForegroundService = (GeoFencingForegroundService) source;
                    geoFencingForegroundService.database.child("childs").child(childKey).child("location").child("outOfFence").setValue(Boolean.FALSE);
                    geoFencingForegroundService.database.child("childs").child(childKey).child("location").child("geoFence").setValue(Boolean.FALSE);
                    geoFencingForegroundService.stopSelf();
                    return;
                }
                return;
            default:
                // The default branch reads the matched user's profile image and asks
                // ParentalControlUtils to delete that uploaded file. It then removes the childs
                // node keyed by the listener user's uid. The file deletion is requested before the
                // node is removed.
                if (dataSnapshot.exists()) {
                    String profileImage = ((DataSnapshot) LogAndTextHelpers.firstChild(dataSnapshot)).getValue(User.class).getProfileImage();
                    UserLookupListener userLookupListener = (UserLookupListener) source;
                    ParentalControlUtils.deleteUploadedFile(userLookupListener.context, profileImage, userLookupListener.profileKey, userLookupListener.childKey);
                    userLookupListener.reference.child("childs").child(userLookupListener.user.getUid()).removeValue();
                    return;
                }
                return;
        }
    }
}
