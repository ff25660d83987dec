/*
 * Applies parent-set policy from Firebase Realtime Database to the child device. Each listener is
 * bound to one database node by its kind, and onDataChange branches on that kind. Each branch
 * copies the snapshot into fields of the shared MainForegroundService, writes offline caches to
 * SharedPreferences, and starts or stops the filtering VPN, focus, bedtime, screen-lock and
 * remote-ring behaviour. onCancelled branches on the same kind, but only a few kinds react to a
 * lost listener. All state lives on the service object, so listeners of every kind read and write
 * the same fields.
 */
package com.jalrenix.app.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.WorkManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.broadcasts.AdminReceiver;
import com.jalrenix.app.broadcasts.HeartbeatAlarmReceiver;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.App;
import com.jalrenix.app.models.AppInstallRequest;
import com.jalrenix.app.models.FocusSchedule;
import com.jalrenix.app.models.SafeZone;
import com.jalrenix.app.models.ScreenLock;
import com.jalrenix.app.utils.AutostartHelper;
import com.jalrenix.app.utils.BootEnforcer;
import com.jalrenix.app.utils.ParentalControlUtils;
import com.jalrenix.app.utils.ScheduleManager;
import com.jalrenix.app.utils.ActivationGuard;
import app.security.PinLockout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Firebase {@link ValueEventListener} for {@link MainForegroundService}. Each instance
 * watches one node, selected by the {@code kind} passed to the constructor; any kind
 * without a named constant below handles the safe zones list.
 */
public final class SettingsSyncListener implements ValueEventListener {

        /**
         * Shared by every kind, so log lines from all branches, including safe zones, appear under
         * one tag.
         */
        private static final String logTag = "MainServiceTAG";

        /**
         * Kind codes. The constructor accepts any int, and a value matching none of these (a
         * negative number, or 17 and above) falls to the default branch, which treats the node as
         * the safe zones list.
         */
        private static final int PRESENCE_CONNECTED = 0;
        private static final int APPS = 1;
        private static final int INSTALL_REQUESTS = 2;
        private static final int FOCUS_MODE = 3;
        private static final int BEDTIME_MODE = 4;
        private static final int UNINSTALL_PROTECTION = 5;
        private static final int FACTORY_RESET_PROT = 6;
        private static final int UNPAIR_BACK = 7;
        private static final int SETTINGS_PIN_HASH = 8;
        private static final int SETTINGS_PIN = 9;
        private static final int REMOTE_RING = 10;
        private static final int INTERNET_PAUSED = 11;
        private static final int SCREEN_LOCK = 12;
        private static final int FOCUS_HOLD_ACTIVE = 13;
        private static final int FOCUS_HOLD_UNTIL = 14;
        private static final int CATEGORIES_POLICY = 15;
        private static final int APPS_POLICY = 16;

        /**
         * Fixed at construction, so a listener instance always handles the same node for its whole
         * life.
         */
        public final int kind;
        /**
         * The single target of every write in both callbacks; all kinds mutate this same object.
         */
        public final MainForegroundService service;

        /**
         * No check is made on kind, so an unknown value silently becomes a safe-zones listener.
         */
        public SettingsSyncListener(MainForegroundService service, int kind) {
            this.kind = kind;
            this.service = service;
        }

        /** Applies schedules and category rules, then (re)starts the filtering VPN. */
        private void syncCategoriesAndVpn(@NonNull DataSnapshot snapshot) {
        // Schedules are applied first and separately from categories. A missing snapshot passes
        // null to applyRules, and any throwable from parsing is only logged, so the category and
        // VPN steps below still run.
        try {
            DataSnapshot schedulesSnap = snapshot.exists() ? snapshot.child("schedules") : null;
            ScheduleManager.applyRules(service,
                schedulesSnap != null ? schedulesSnap.getValue() : null);
        } catch (Throwable schedEx) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(schedEx,
                new StringBuilder("CS5 D36: schedules parse failed: "), logTag);
        }

        // When the node exists but has no categories child, the in-memory map and the cache keep
        // their previous contents; only the VPN start below happens.
        if (snapshot.exists()) {
            DataSnapshot categoriesSnap = snapshot.child("categories");
            if (categoriesSnap.exists()) {
                // The map is cleared before it is refilled, so a category the parent removed
                // disappears locally. A child whose value is not a Boolean is dropped rather than
                // kept with its old value.
                service.categories.clear();
                for (DataSnapshot catSnap : categoriesSnap.getChildren()) {
                    Boolean value = catSnap.getValue(Boolean.class);
                    if (value != null) {
                        service.categories.put(catSnap.getKey(), value);
                    }
                }
                // Cache the category policy so it is available offline.
                Context context = service;
                // The JSON is built from a copy taken right after the refill, not from the live
                // map.
                HashMap<String, Boolean> policy = new HashMap<>(service.categories);
                if (context != null) {
                    try {
                        JSONObject policyJson = new JSONObject();
                        for (Map.Entry<String, Boolean> entry : policy.entrySet()) {
                            policyJson.put(entry.getKey(), entry.getValue());
                        }
                        // apply() writes asynchronously. The in-memory map is already current when
                        // this runs, so only the offline copy can lag.
                        context.getSharedPreferences("child_settings_cache", Context.MODE_PRIVATE).edit()
                                .putString("categories_policy_json", policyJson.toString()).apply();
                    } catch (Exception e) {
                        androidx.activity.result.LogAndTextHelpers.logError(e,
                                new StringBuilder("Failed to cache categories policy: "), "ChildSettingsCache");
                    }
                }
                // The change hook runs only after both the map and its cached JSON hold the new
                // policy.
                MainForegroundService.onCategoriesChanged(service);
            }
            // The START action is sent on every event for this node, even when categories did not
            // change, so the VPN always receives a start after schedules and categories are
            // applied.
            Intent vpnIntent = new Intent(service, ContentFilteringVpnService.class);
            vpnIntent.setAction("com.jalrenix.app.services.START");
            try {
                ContextCompat.startForegroundService(service, vpnIntent);
            } catch (Exception e) {
                Log.e(logTag, "Failed to start VPN foreground service", e);
            }
        } else {
            // A deleted policy node still starts the VPN. Schedules were already applied with null
            // above, and the category map is left as it was.
            Intent vpnIntent = new Intent(service, ContentFilteringVpnService.class);
            vpnIntent.setAction("com.jalrenix.app.services.START");
            try {
                ContextCompat.startForegroundService(service, vpnIntent);
            } catch (Exception e) {
                Log.e(logTag, "Failed to start VPN foreground service", e);
            }
        }
    }

    @Override
    public final void onCancelled(@NonNull DatabaseError error) {
        // Only APPS, BEDTIME_MODE, INTERNET_PAUSED, APPS_POLICY and the default safe-zone kind
        // react here. Every other kind ignores a cancelled listener, so its last applied values
        // stay in effect.
        switch (kind) {
            case PRESENCE_CONNECTED: break;
            case APPS:
                        Log.e(logTag, "apps ValueEventListener cancelled: " + error.getMessage());
                // The allowlist can no longer be trusted.
                service.appPackageNames = null;
                // The error text is recorded for this child before the service's failure hook
                // runs.
                AutostartHelper.setDegraded(service, service.childId, AutostartHelper.classifyDatabaseError(error));
                MainForegroundService.onAppsListenerFailed(service);
                break;
            case INSTALL_REQUESTS: break;
            case FOCUS_MODE: break;
            case BEDTIME_MODE:
                // Bedtime values already loaded stay in place; only the dirty flag is raised.
                this.service.settingsDirty = true;
                break;
            case UNINSTALL_PROTECTION: break;
            case FACTORY_RESET_PROT: break;
            case UNPAIR_BACK: break;
            case SETTINGS_PIN_HASH: break;
            case SETTINGS_PIN: break;
            case REMOTE_RING: break;
            case INTERNET_PAUSED:
                Log.e(logTag, "internetPaused listener cancelled: "
                        + error.getMessage());
                break;
            case SCREEN_LOCK: break;
            case FOCUS_HOLD_ACTIVE: break;
            case FOCUS_HOLD_UNTIL: break;
            case CATEGORIES_POLICY: break;
            // Unlike APPS, this branch leaves appPackageNames untouched.
            case APPS_POLICY:
                // Same failure handling as the primary APPS listener above.
                AutostartHelper.setDegraded(service, service.childId, AutostartHelper.classifyDatabaseError(error));
                MainForegroundService.onAppsListenerFailed(service);
                break;
            default:
        // The safe zones list is not cleared, so the last zones received remain in use.
        Log.e(logTag, "listenForSafeZones error: " + error.getMessage());
                break;
        }
    }

    @Override
    public final void onDataChange(@NonNull DataSnapshot snapshot) {
        switch (kind) {
            case PRESENCE_CONNECTED: {
                // An isOnline=false arriving while connected is a stale onDisconnect of an
                // older socket: re-assert isOnline + lastSync and clear liveness/d. Writes
                // are coalesced to at most one per 10 seconds.
                long nowMs = System.currentTimeMillis();
                // A repair write happens only when all three conditions hold: the value is exactly
                // false (true or null coalesce), the service believes it is online, and the last
                // repair is not recent. For example, with the last repair at 100000 ms, an event
                // at 105000 ms is a 5000 ms gap and is skipped, while one at 111000 ms writes. A
                // clock that moved backwards does not count as recent, and 0 means never repaired.
                boolean coalesced = !Boolean.FALSE.equals(snapshot.getValue(Boolean.class))
                        || !service.socketConnected
                        || (service.lastPresenceSyncAt > 0L
                            && nowMs - service.lastPresenceSyncAt < 10_000L
                            && nowMs >= service.lastPresenceSyncAt);
                if (!coalesced) {
                    // The time is stored before any write, so further false events within 10 s are
                    // coalesced even if the writes fail.
                    service.lastPresenceSyncAt = nowMs;
                    java.util.Map<String, Object> presence = new java.util.HashMap<>();
                    presence.put("isOnline", true);
                    presence.put("lastSync", nowMs);
                    // updateChildren changes only isOnline and lastSync, leaving the child's other
                    // fields as they are.
                    service.database.child("childs").child(service.childId).updateChildren(presence);
                    try {
                        // The liveness removal has its own try, so a failure there is logged and
                        // does not undo the presence update above.
                        FirebaseDatabase.getInstance().getReference("liveness")
                            .child(service.childId).child("d").removeValue();
                    } catch (Throwable t) {
                        androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t,
                            new StringBuilder("presence repair: liveness clear failed: "), logTag);
                    }
                    Log.w(logTag, "presence: isOnline=false arrived while connected "
                        + "(stale onDisconnect of an older socket) — re-asserted isOnline "
                        + "+ lastSync, cleared liveness/d");
                }
                break;
            }
            case APPS: {
                // The name set is rebuilt from every child even when the node is missing. In that
                // case it becomes empty, not null, unlike the onCancelled path.
                Set<String> names = new HashSet<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    String pkg = child.child("packageName")
                        .getValue(String.class);
                    // Null or empty package names are left out, and duplicate names collapse to
                    // one entry.
                    if (pkg != null && !pkg.isEmpty()) names.add(pkg);
                }
                service.appPackageNames = names;

                if (snapshot.exists()) {
                    // The list, index and cache are replaced only when the node exists. A missing
                    // node empties appPackageNames but leaves appsList as it was.
                    CopyOnWriteArrayList<App> updatedAppsList = new CopyOnWriteArrayList<>();
                    for (DataSnapshot appSnapshot : snapshot.getChildren()) {
                        App app = appSnapshot.getValue(App.class);
                        // Rows without a packageName are partial records and are skipped.
                        if (app != null && ParentalControlUtils.isNonEmpty(app.getPackageName())) {
                            updatedAppsList.add(app);
                        } else if (app != null) {
                            Log.w(logTag, "apps ValueEventListener: R3V-D2 — row "
                                + appSnapshot.getKey() + " has no packageName (partial record) — skipped");
                        }
                    }
                    // Swap the whole list in a single write so readers never see a partial list.
                    service.apps = updatedAppsList;
                    // Rebuilt immediately after the swap, so the index always matches the list
                    // just installed.
                    service.rebuildAppsIndex();
                    // The sync time is stored and the stale flag cleared only after a full list
                    // has been applied.
                    service.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE)
                            .edit()
                        .putLong("lastAppsSyncAt", System.currentTimeMillis())
                        .putBoolean("appsCacheStale", false)
                            .apply();
                    // A successful sync resets the retry counter and records the sync for this
                    // child.
                    service.appsRetryCount = 0;
                    AutostartHelper.clearTransientDegraded(service, service.childId);

                    // Lift the current app block if the blocked app is no longer blocked
                    // and has not reached its daily limit.
                    String blockedPackage = service.blockedPackage;
                    // Only a current block whose reason is "apps" is considered here; blocks with
                    // any other reason are left alone.
                    if (blockedPackage != null && !blockedPackage.isEmpty() && "apps".equals(service.blockReason)) {
                        // If the blocked package no longer appears in the new list, this stays
                        // false and the block is lifted.
                        boolean stillBlocked = false;
                        for (App app : updatedAppsList) {
                            if (app == null || !service.blockedPackage.equals(app.getPackageName())) {
                                continue;
                            }
                            // The limit is in minutes and usage in seconds. A 30-minute limit is
                            // 1800 s, so 1799 s used today stays allowed and 1800 s stays blocked.
                            // A limit of 0 or less means no limit, and a package with no usage
                            // entry counts as 0 s.
                            stillBlocked = app.isBlocked() || (app.getDailyLimitMinutes() > 0
                                    && service.appUsageSeconds.getOrDefault(app.getPackageName(), 0L)
                                    >= app.getDailyLimitMinutes() * 60L);
                            break;
                        }
                        if (!stillBlocked) {
                            // The broadcast is restricted to this app's own package and names the
                            // released package. The three block fields are then reset, so a later
                            // event cannot send the unblock a second time.
                            Intent unblockIntent = new Intent("com.jalrenix.UNBLOCK_APP");
                            unblockIntent.setPackage(service.getPackageName());
                            unblockIntent.putExtra("packageName", service.blockedPackage);
                            service.sendBroadcast(unblockIntent);
                            service.blockedPackage = "";
                            service.blockedSince = 0L;
                            service.blockReason = "";
                        }
                    }
                }
                break;
            }
            case INSTALL_REQUESTS: {
                // A fresh list replaces pendingInstallRequests as a whole, so withdrawn requests
                // disappear. Rows that fail to map are skipped.
                CopyOnWriteArrayList<AppInstallRequest> reqs = new CopyOnWriteArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    AppInstallRequest req = child.getValue(AppInstallRequest.class);
                    if (req != null) {
                        reqs.add(req);
                        // Requests without an iconUrl get their icon resolved in the background.
                        String existingIconUrl = child.child("iconUrl").getValue(String.class);
                        // iconUrl is read from the raw child rather than the mapped request, and a
                        // whitespace-only value counts as missing. A request with no packageName
                        // is never queued for backfill.
                        boolean needsIconBackfill = (existingIconUrl == null || existingIconUrl.trim().isEmpty())
                                && req.getPackageName() != null;
                        if (needsIconBackfill) {
                            String key = child.getKey();
                            String packageName = req.getPackageName();
                            ExecutorService executor = service.executor;
                            // With no executor or no childId, the backfill is skipped for this
                            // event. Every later event rechecks iconUrl, so it can still be queued
                            // then.
                            if (executor != null && service.childId != null) {
                                executor.submit(new PackageTask(service, packageName, key, 0));
                            }
                        }
                    }
                }
                // Assigned only after the loop, so readers see either the old list or the complete
                // new one.
                service.pendingInstallRequests = reqs;
                break;
            }
            case FOCUS_MODE: {
                if (snapshot.exists()) {
                    // Absent fields get different defaults: enabled becomes false, startNowEndTime
                    // becomes 0, but allowCalls becomes true.
                    Boolean enabledVal = snapshot.child("enabled").getValue(Boolean.class);
                    service.focusEnabled = enabledVal != null && enabledVal;
                    Long startNowEndVal = snapshot.child("startNowEndTime").getValue(Long.class);
                    service.startNowEndTime = startNowEndVal != null ? startNowEndVal : 0L;
                    Boolean allowCallsVal = snapshot.child("allowCalls").getValue(Boolean.class);
                    service.allowCalls = allowCallsVal == null || allowCallsVal;

                    // Parse focusSchedules list
                    service.focusSchedules.clear();
                    DataSnapshot schedulesSnap = snapshot.child("schedules");
                    if (schedulesSnap.exists()) {
                        for (DataSnapshot sSnap : schedulesSnap.getChildren()) {
                            FocusSchedule schedule = sSnap.getValue(FocusSchedule.class);
                            if (schedule != null) {
                                schedule.setId(sSnap.getKey());
                                service.focusSchedules.add(schedule);
                            }
                        }
                    }

                    // Parse allowedApps map
                    service.allowedApps.clear();
                    DataSnapshot allowedAppsSnap = snapshot.child("allowedApps");
                    if (allowedAppsSnap.exists()) {
                        for (DataSnapshot appSnap : allowedAppsSnap.getChildren()) {
                            // Unlike the other maps here, a value that is not a Boolean is stored
                            // as null rather than skipped.
                            service.allowedApps.put(
                                appSnap.getKey(), appSnap.getValue(Boolean.class));
                        }
                    }

                    // Cache allowed apps and schedules locally for offline use
                    String schedulesJson = "[]";
                    // If building fails partway, schedulesJson stays "[]", so the cache records no
                    // schedules while the in-memory list keeps them.
                    try {
                        JSONArray schedArray = new JSONArray();
                        for (FocusSchedule s : service.focusSchedules) {
                            JSONObject o = new JSONObject();
                            o.put("id", s.getId());
                            o.put("enabled", s.isEnabled());
                            o.put("startTime", s.getStartTime());
                            o.put("endTime", s.getEndTime());
                            // A schedule with null days is written without a days key.
                            if (s.getDays() != null) {
                                JSONObject daysObj = new JSONObject();
                                for (Map.Entry<String, Boolean> entry : s.getDays().entrySet()) {
                                    daysObj.put(entry.getKey(), entry.getValue());
                                }
                                o.put("days", daysObj);
                            }
                            schedArray.put(o);
                        }
                        schedulesJson = schedArray.toString();
                    } catch (Exception ex) {
                    }
                    // The cache is written before focus is applied, so the offline copy already
                    // holds this policy when focus mode changes.
                    ParentalControlUtils.cacheFocusModePolicy(service,
                        service.focusEnabled, service.startNowEndTime, service.allowCalls,
                        service.allowedApps, schedulesJson);

                    // Calls not allowed while focus is active: enter focus mode right away.
                    if (!service.allowCalls && service.isFocusActive()) {
                        service.enterFocusMode();
                    } else {
                        // In every other case, focus is re-evaluated from the fields just set.
                        service.applyFocusState();
                    }
                } else {
                    // A deleted node turns focus off. allowCalls keeps its last in-memory value
                    // while the cache records true, and focusSchedules is given a new list instead
                    // of being cleared.
                    service.focusEnabled = false;
                    service.startNowEndTime = 0L;
                    service.focusSchedules = new ArrayList<>();
                    service.allowedApps.clear();
                    ParentalControlUtils.cacheFocusModePolicy(service,
                        false, 0L, true, null, "[]");
                    service.applyFocusState();
                }
                break;
            }
            case BEDTIME_MODE: {
                if (snapshot.exists()) {
                    Boolean enabled = snapshot.child("enabled").getValue(Boolean.class);
                    // Absent enabled means off. Absent startTime or endTime keeps the previous
                    // value, and endTime is also mirrored into a static field.
                    service.bedtimeEnabled = enabled != null && enabled;
                    String start = snapshot.child("startTime").getValue(String.class);
                    if (start != null) service.bedtimeStart = start;
                    String end   = snapshot.child("endTime").getValue(String.class);
                    if (end   != null) { service.bedtimeEnd = end; MainForegroundService.lastBedtimeEnd = end; }

                    // Days are rebuilt from scratch, and a day whose value is not a Boolean counts
                    // as false.
                    service.bedtimeDays.clear();
                    DataSnapshot daysSnap = snapshot.child("days");
                    if (daysSnap.exists()) {
                        for (DataSnapshot d : daysSnap.getChildren()) {
                            Boolean dv = d.getValue(Boolean.class);
                            service.bedtimeDays.put(d.getKey(), dv != null && dv);
                        }
                    }
                    Boolean defaultServicesVal = snapshot.child("includeDefaultServices").getValue(Boolean.class);
                    // includeDefaultServices defaults to true when absent and disableIncomingCalls
                    // defaults to false. Both are mirrored into static fields next to the instance
                    // fields.
                    service.includeDefaultServices = defaultServicesVal == null || defaultServicesVal;
                    MainForegroundService.includeDefaultServicesStatic = service.includeDefaultServices;

                    Boolean callsVal = snapshot.child("disableIncomingCalls").getValue(Boolean.class);
                    service.disableIncomingCalls = callsVal != null && callsVal;
                    MainForegroundService.disableIncomingCallsStatic = service.disableIncomingCalls;

                    // Serialize emergency contacts as a JSON array of {name, phone}
                    StringBuilder contactsSb = new StringBuilder("[");
                    DataSnapshot contactsSnap = snapshot.child("emergencyContacts");
                    boolean ecFirst = true;
                    if (contactsSnap.exists()) {
                        for (DataSnapshot c : contactsSnap.getChildren()) {
                            String cName  = c.child("name").getValue(String.class);
                            String cPhone = c.child("phone").getValue(String.class);
                            if (cName != null && cPhone != null) {
                                if (!ecFirst) contactsSb.append(",");
                                ecFirst = false;
                                contactsSb.append("{\"name\":\"")
                                    .append(cName.replace("\\", "\\\\").replace("\"", "\\\""))
                                    .append("\",\"phone\":\"")
                                    .append(cPhone.replace("\\", "\\\\").replace("\"", "\\\""))
                                    .append("\"}");
                            }
                        }
                    }
                    contactsSb.append("]");
                    service.emergencyContactsJson = contactsSb.toString();
                    MainForegroundService.emergencyContactsJsonStatic = service.emergencyContactsJson;

                    ActivationGuard.refreshParentAccountPhone(service);

                    // Signal that the policy is dirty
                    service.settingsDirty = true;
                    String msg = snapshot.child("lockMessage").getValue(String.class);
                    // A missing message is stored as an empty string, never null.
                    MainForegroundService.lockMessage = msg != null ? msg : "";

                    // Also persist the message so background threads can use it
                    ParentalControlUtils.setBedtimeLockMessage(service, MainForegroundService.lockMessage);

                    // Cache the bedtime rules for offline use
                    ParentalControlUtils.cacheBedtimePolicy(service,
                        service.bedtimeEnabled, service.bedtimeStart, service.bedtimeEnd,
                        service.bedtimeDays, service.emergencyContactsJson,
                        service.includeDefaultServices, service.disableIncomingCalls);

                } else {
                    // Bedtime mode deleted — disable it
                    service.bedtimeEnabled = false;
                    // Only the enabled flag, contacts and the incoming-call flag are reset in
                    // memory. Start, end, days, lockMessage and includeDefaultServices keep their
                    // values, while the cache is reset to fixed defaults.
                    service.settingsDirty = true;
                    service.emergencyContactsJson = "[]";
                    MainForegroundService.emergencyContactsJsonStatic = "[]";
                    service.disableIncomingCalls = false;
                    MainForegroundService.disableIncomingCallsStatic = false;

                    // Reset the bedtime cache to disabled
                    ParentalControlUtils.cacheBedtimePolicy(service,
                        false, "10:00 PM", "07:00 AM", null, "[]", true, false);
                }
                break;
            }
            case UNINSTALL_PROTECTION: {
                if (snapshot.exists()) {
                    // A missing or non-Boolean value changes nothing. true only records the flag;
                    // false also runs the cleanup below.
                    Boolean enabled = snapshot.getValue(Boolean.class);
                    if (enabled != null) {
                        boolean blockUninstall = enabled;
                        service.blockUninstall = blockUninstall;
                        // Update SharedPreferences (Reboot persistence)
                        Context context = service;
                        // The flag is persisted both here and through AutostartHelper, so it
                        // survives a reboot.
                        SharedPreferences blockedPrefs = context
                                .getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = blockedPrefs.edit();
                        editor.putBoolean("blockUninstall", blockUninstall);
                        editor.apply();
                        AutostartHelper.setBlockUninstall(service, blockUninstall);

                        // Each cleanup step has its own try, so a failure in one is logged and the
                        // remaining steps still run. The final task is posted 2 s after all of
                        // them have been issued.
                        if (!blockUninstall) {
                            Log.w(logTag, "blockUninstall=false: Cleaning up all protections");
                            Log.w(logTag, "performFullCleanup: Removing all protections");
                            try {
                                Intent stopIntent = new Intent(service, ContentFilteringVpnService.class);
                                stopIntent.setAction("com.jalrenix.app.services.STOP");
                                // The VPN receives its STOP action through a plain service start.
                                service.startService(stopIntent);
                            } catch (Exception e) {
                                Log.e(logTag, "Cleanup: Failed to stop VPN", e);
                            }
                            try {
                                ComponentName adminName = new ComponentName(service, AdminReceiver.class);
                                DevicePolicyManager devicePolicyManager = service.devicePolicyManager;
                                // Admin removal is attempted only when the admin component is
                                // currently active.
                                if (devicePolicyManager != null && devicePolicyManager.isAdminActive(adminName)) {
                                    service.devicePolicyManager.removeActiveAdmin(adminName);
                                }
                            } catch (Exception e) {
                                Log.e(logTag, "Cleanup: Failed to remove Device Admin", e);
                            }
                            try {
                                // The factory-reset flag and the cached running and pause flags
                                // are cleared too, so persisted state reads as unprotected.
                                service.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                                        .putBoolean("blockUninstall", false)
                                        .putBoolean("blockFactoryReset", false).apply();
                                service.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE).edit()
                                        .putBoolean("internetPaused", false)
                                        .putBoolean("mainServiceRunning", false)
                                        .putBoolean("vpnServiceRunning", false).apply();
                                ParentalControlUtils.setProtectionEnabled(service, false);
                            } catch (Exception e) {
                                Log.e(logTag, "Cleanup: Failed to clear SharedPrefs", e);
                            }
                            try {
                                AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
                                if (alarmManager != null) {
                                    // Two heartbeat intents times three request codes give six
                                    // PendingIntents to cancel. A cancel takes effect only when
                                    // the request code and intent match an alarm that was actually
                                    // set.
                                    Intent[] heartbeatIntents = {HeartbeatAlarmReceiver.buildIntent(service),
                                            new Intent("com.jalrenix.ACTION_STATIC_HEARTBEAT")
                                                    .setPackage(service.getPackageName())};
                                    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                                    for (Intent heartbeatIntent : heartbeatIntents) {
                                        alarmManager.cancel(PendingIntent.getBroadcast(service, 9999, heartbeatIntent, flags));
                                        alarmManager.cancel(PendingIntent.getBroadcast(service, 9998, heartbeatIntent, flags));
                                        alarmManager.cancel(PendingIntent.getBroadcast(service, 9902, heartbeatIntent, flags));
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(logTag, "Cleanup: Failed to cancel alarms", e);
                            }
                            try {
                                // Both named jobs are cancelled in one try, so a failure on the
                                // first skips the second.
                                WorkManager.getInstance(service).cancelUniqueWork("junior_secure_heartbeat");
                                WorkManager.getInstance(service).cancelUniqueWork("WellbeingSync");
                            } catch (Exception e) {
                                Log.e(logTag, "Cleanup: Failed to cancel WorkManager", e);
                            }
                            // Runs on the main looper 2 s after the steps above have been issued.
                            new Handler(Looper.getMainLooper()).postDelayed(new ServiceTask(service, 5), 2000L);
                        }
                    }
                }
                break;
            }
            case FACTORY_RESET_PROT: {
                if (snapshot.exists()) {
                    Boolean enabled = snapshot.getValue(Boolean.class);
                    if (enabled != null) {
                        // Unlike uninstall protection, false here triggers no cleanup; the value
                        // is only persisted in both places.
                        boolean blockFactoryReset = enabled;
                        Context context = service;
                        SharedPreferences blockedPrefs = context
                                .getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = blockedPrefs.edit();
                        editor.putBoolean("blockFactoryReset", blockFactoryReset);
                        editor.apply();
                        AutostartHelper.setBlockFactoryReset(context, blockFactoryReset);
                    }
                }
                break;
            }
            case UNPAIR_BACK: {
                // Only an explicit true unpairs; false, null or a missing node is ignored.
                if (Boolean.TRUE.equals(snapshot.getValue(Boolean.class))) {
                    service.performNonDestructiveUnpair(false);
                }
                break;
            }
            case SETTINGS_PIN_HASH: {
                // The received value is hashed with SHA-256 and hex-encoded two characters per
                // byte. For example, byte 0x0A gives "a", which is padded to "0a", so the result
                // is always 64 characters. If SHA-256 is unavailable, the value is stored as
                // received.
                if (snapshot.exists()) {
                    String pin = snapshot.getValue(String.class);
                    if (pin != null && !pin.isEmpty()) {
                        // Store the SHA-256 hex digest of the value
                        try {
                            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
                            byte[] hash = md.digest(pin.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                            StringBuilder hex = new StringBuilder();
                            for (byte b : hash) {
                                String h = Integer.toHexString(0xff & b);
                                if (h.length() == 1) hex.append('0');
                                hex.append(h);
                            }
                            pin = hex.toString();
                        } catch (java.security.NoSuchAlgorithmException e) {
                            Log.e(logTag, "SHA-256 not available, falling back to plain storage", e);
                        }
                        String existing = ParentalControlUtils.getKidSafeString(service, "com.jalrenix.app.utils.SETTINGS_PIN", "");
                        // The value is written and strikes are reset only when it differs from the
                        // stored one, so replaying the same value never clears lockout strikes.
                        if (!pin.equals(existing)) {
                            ParentalControlUtils.putKidSafeString(service, "com.jalrenix.app.utils.SETTINGS_PIN", pin);
                            PinLockout.resetStrikes(service);
                        }
                    }
                }
                break;
            }
            case SETTINGS_PIN: {
                final String plaintextPin = snapshot.exists()
                        ? snapshot.getValue(String.class) : null;
                // Uses the same key as SETTINGS_PIN_HASH but stores the value as received, so
                // whichever kind fires last sets the stored form. A missing node passes null to
                // hasText.
                if (ParentalControlUtils.isNonEmpty(plaintextPin)) {
                    String existing = ParentalControlUtils.getKidSafeString(service, "com.jalrenix.app.utils.SETTINGS_PIN", "");
                    if (!plaintextPin.equals(existing)) {
                        ParentalControlUtils.putKidSafeString(service, "com.jalrenix.app.utils.SETTINGS_PIN", plaintextPin);
                        PinLockout.resetStrikes(service);
                    }
                }
                break;
            }
            case REMOTE_RING: {
                // Only an explicit true rings; false, null or a missing node stops any active
                // ring.
                boolean shouldRing = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                if (shouldRing) {
                    // Raise ringer mode and ring/alarm volumes as far as permitted
                    AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        // The current ringer mode is saved before anything is changed.
                        service.previousRingerMode = audioManager.getRingerMode();
                        boolean policyAccessGranted;
                        try {
                            NotificationManager notificationManager =
                                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                            // The ringer mode is changed only when notification policy access is
                            // granted. Both volume raises are attempted regardless, and a
                            // SecurityException from any step is swallowed so ringing still
                            // proceeds.
                            policyAccessGranted = notificationManager != null
                                    && notificationManager.isNotificationPolicyAccessGranted();
                        } catch (Exception e) {
                            policyAccessGranted = false;
                        }
                        if (policyAccessGranted) {
                            try {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            } catch (SecurityException ignored) {
                            }
                        }
                        try {
                            audioManager.setStreamVolume(AudioManager.STREAM_RING,
                                    audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
                        } catch (SecurityException ignored) {
                        }
                        try {
                            audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                                    audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                        } catch (SecurityException ignored) {
                        }
                    }
                    // Sound source fallback order: default ringtone, then default alarm, then
                    // default notification sound.
                    Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    if (ringtoneUri == null) {
                        ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    }
                    Ringtone ringtone = RingtoneManager.getRingtone(service,
                            ringtoneUri == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : ringtoneUri);
                    // Assigned even when null, so a failed lookup also clears any earlier
                    // reference.
                    service.activeRingtone = ringtone;
                    if (ringtone != null) {
                        int sdk = Build.VERSION.SDK_INT;
                        ringtone.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
                        if (sdk >= Build.VERSION_CODES.P) {
                            service.activeRingtone.setLooping(true);
                        }
                        service.activeRingtone.play();
                    } else {
                        Log.e(logTag, "startRinging: could not obtain ringtone — activeRingtone is null");
                    }
                    try {
                        Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null && vibrator.hasVibrator()) {
                            // The pattern waits 0 ms, then vibrates 1000, pauses 500, vibrates
                            // 1000 and pauses 500. On older APIs, repeat index 0 loops the whole
                            // pattern from the start.
                            long[] pattern = {0L, 1000L, 500L, 1000L, 500L};
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(android.os.VibrationEffect.createWaveform(pattern, 0));
                            } else {
                                vibrator.vibrate(pattern, 0);
                            }
                        }
                    } catch (Exception e) {
                        Log.w(logTag, "startRinging: vibration failed", e);
                    }

                    // Ongoing notification with a "Stop Ring" action
                    Intent stopRingIntent = new Intent("com.jalrenix.ACTION_STOP_RING");
                    stopRingIntent.setPackage(service.getPackageName());
                    // Request code 0 with FLAG_UPDATE_CURRENT means every ring reuses one stop
                    // PendingIntent.
                    PendingIntent stopRingPending = PendingIntent.getBroadcast(service, 0, stopRingIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, "ring_device");
                    notificationBuilder.setSmallIcon(R.drawable.ic_call);
                    notificationBuilder.setContentTitle("\ud83d\udcf3 Ringing from Parent");
                    notificationBuilder.setContentText("Your parent is ringing your phone remotely. Tap Stop Ring to silence it.");
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText("Your parent is ringing your phone remotely to help find it.\n\nThe ring will stop automatically in 30 seconds, or tap \"Stop Ring\" to silence it now.");
                    notificationBuilder.setStyle(bigTextStyle);
                    notificationBuilder.setTicker("\ud83d\udcf3 Your parent is ringing your phone");
                    notificationBuilder.setPriority(2);
                    notificationBuilder.setCategory("alarm");
                    notificationBuilder.setVisibility(1);
                    notificationBuilder.setOngoing(true);
                    notificationBuilder.addAction(R.drawable.ic_cancel, "Stop Ring", stopRingPending);
                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(service);
                    Notification notification = notificationBuilder.build();
                    // The fixed id 7799 makes a repeat ring replace the earlier notification
                    // instead of adding another.
                    notificationManagerCompat.notify(7799, notification);
                    // The stop receiver is registered once per service, and later rings reuse it.
                    if (service.stopRingReceiver == null) {
                        service.stopRingReceiver = new MainServiceReceiver(service, 0);
                        IntentFilter stopRingFilter = new IntentFilter("com.jalrenix.ACTION_STOP_RING");
                        service.registerReceiver(service.stopRingReceiver, stopRingFilter, 4);
                    }
                    // The ring stops on its own after 30 seconds
                    service.ringHandler.removeCallbacksAndMessages(null);
                    service.ringHandler.postDelayed(new SnapshotTask(0, this, snapshot), 30000L);
                } else {
                    MainForegroundService.stopRinging(service);
                }
                break;
            }
            case INTERNET_PAUSED: {
                // A missing or non-Boolean value counts as not paused, which sends START.
                Boolean isPaused = snapshot.getValue(Boolean.class);
                boolean paused = Boolean.TRUE.equals(isPaused);
                
                // Save state locally so the VPN has it
                Context context = service;
                // commit() writes synchronously, so the flag is on disk before the VPN is started
                // below.
                context.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE)
                    .edit().putBoolean("internetPaused", paused).commit();
                AutostartHelper.setVpnDeathWatch(context, paused);

                // Force update the VPN foreground service immediately
                try {
                    Intent vpnIntent = new Intent(context, ContentFilteringVpnService.class);
                    if (paused) {
                        vpnIntent.setAction("com.jalrenix.app.services.BLOCK_ALL");
                    } else {
                        vpnIntent.setAction("com.jalrenix.app.services.START");
                    }
                    // The extra carries the state with either action.
                    vpnIntent.putExtra("com.jalrenix.app.PAUSED_STATE", paused);
                    ContextCompat.startForegroundService(context, vpnIntent);
                } catch (Exception e) {
                    Log.e(logTag, "Failed to start VPN service for internet pause", e);
                }
                break;
            }
            case SCREEN_LOCK: {
                // The first event after (re)attaching may be a stale replay. If it says LOCKED
                // while the local cache says released, confirm over REST before locking.
                boolean firstEventThisSession = !service.screenLockSeen;
                service.screenLockSeen = true;

                ScreenLock screenLock = snapshot.exists()
                        ? snapshot.getValue(ScreenLock.class) : null;

                if (screenLock != null) {
                    boolean locked = screenLock.isLocked();
                    boolean cachedLocked = ParentalControlUtils.isScreenLocked(service);
                    // The lock is deferred only when this is the first event, it says locked, and
                    // the cache says released. An unlocked event, a cache that already shows
                    // locked, or any later event goes straight to applyScreenLock, and so does a
                    // missing node, which passes null.
                    if (firstEventThisSession && locked && !cachedLocked) {
                        Log.w(logTag, "R3S-D1: first screenLock event is LOCKED but our cache says "
                            + "released — possible stale persistence replay; REST-confirming before "
                            + "any lock");
                        // If the pull cannot start, the event is only logged; the break below
                        // still skips applying it.
                        if (!BootEnforcer.pullPolicy(service, service.childId,
                                new String[]{"screenLock"},
                                new MainServiceReporter(service, 3))) {
                            Log.w(logTag, "R3S-D1: REST confirm could not start — lock left "
                                + "un-applied until the next pull or listener event");
                        }
                        // Skips applyScreenLock for this deferred event.
                        break;
                    }
                }

                // Apply logic and launch/close blocking activity automatically
                service.applyScreenLock(screenLock, "screenLock listener");
                break;
            }
            case FOCUS_HOLD_ACTIVE: {
                Boolean holdVal = snapshot.getValue(Boolean.class);
                // A null value is ignored. true starts the hold, and false removes only the
                // pending messages tagged with ringToken. Policy state is refreshed in both cases.
                if (holdVal != null) {
                    service.focusHoldActive = holdVal;
                    if (holdVal) {
                        MainForegroundService.startFocusHold(service);
                    } else {
                        // Hold ended: cancel the pending hold-ring tasks
                        Handler localHandler = service.holdHandler;
                        if (localHandler != null) localHandler.removeCallbacksAndMessages(service.ringToken);
                    }
                    service.refreshPolicyState();
                }
                break;
            }
            case FOCUS_HOLD_UNTIL: {
                // Re-schedule the ring based on the new deadline
                if (snapshot.exists() && service.focusHoldActive) {
                    MainForegroundService.startFocusHold(service);
                }
                break;
            }
            case CATEGORIES_POLICY:
                // The whole categories node is handled by syncCategoriesAndVpn.
                syncCategoriesAndVpn(snapshot);
                break;
            case APPS_POLICY: {
                // Same row filter as kind APPS: rows without a packageName are skipped.
                if (snapshot.exists()) {
                    // Unlike APPS, this branch updates neither appPackageNames nor the current app
                    // block. A missing node leaves appsList as it was.
                    CopyOnWriteArrayList<App> appsList = new CopyOnWriteArrayList<>();
                    for (DataSnapshot child : snapshot.getChildren()) {
                        App app = child.getValue(App.class);
                        if (app != null && ParentalControlUtils.isNonEmpty(app.getPackageName())) {
                            appsList.add(app);
                        }
                    }
                    service.apps = appsList;
                    service.rebuildAppsIndex();
                    service.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE)
                        .edit()
                        .putLong("lastAppsSyncAt", System.currentTimeMillis())
                        .putBoolean("appsCacheStale", false)
                        .apply();
                    service.appsRetryCount = 0;
                    AutostartHelper.clearTransientDegraded(service, service.childId);
                }
                break;
            }
            default: {
                // Safe zones
                service.safeZones.clear();
                for (DataSnapshot child : snapshot.getChildren()) {
                    SafeZone zone = child.getValue(SafeZone.class);
                    if (zone != null) {
                        zone.setId(child.getKey());
                        service.safeZones.add(zone);
                    }
                }
                break;
            }
        }
    }

}
