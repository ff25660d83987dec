/*
 * The child's well-being sync, the unique periodic work "WellbeingSync" that the main service
 * enqueues (and SettingsSyncListener cancels when the child is removed). Each run builds today's
 * summary from the phone's usage events since local midnight: screen time per app and per hour
 * (a session runs from an app's move to the foreground to the next switch, its move to the
 * background, screen-off or lock), unlocks (keyguard hidden) and the apps' categories as the
 * running main service judges them. It writes the summary into
 * users/childs/<uid>/wellbeingReports/daily/<yyyy-MM-dd> (totalScreenTimeSeconds, unlockCount,
 * usageByHour/<h>, usageByHourApp/<h>/<app>, topApps[{appName, usageSeconds, category}],
 * categoryUsageSeconds/<category>), leaving the day's other children (blocked, late-night events)
 * as they are. A summary equal to the last one written is not written again; a failed write leaves
 * that hash unrecorded, so the next run writes it.
 */
package com.jalrenix.app.services;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.activities.FailureLoggingListener;
import com.jalrenix.app.utils.AutostartHelper;
import com.jalrenix.app.utils.ParentalControlUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SyncWellbeingWorker extends Worker {

    /** Milliseconds in front per package, per hour ("0".."23") and per hour and package. */
    private final Map<String, Long> byApp = new HashMap<>();
    private final Map<String, Long> byHour = new HashMap<>();
    private final Map<String, Map<String, Long>> byHourApp = new HashMap<>();

    public SyncWellbeingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Schedules the sync every 15 minutes; a schedule already in place is kept. */
    public static void enqueue(Context context) {
        try {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("WellbeingSync", ExistingPeriodicWorkPolicy.KEEP,
                    new PeriodicWorkRequest.Builder(SyncWellbeingWorker.class, 15, TimeUnit.MINUTES).build());
        } catch (IllegalStateException e) {
            Log.e("SyncWellbeingWorker", "WorkManager not initialized: wellbeing sync not scheduled", e);
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String uid = ParentalControlUtils.resolveCurrentUid(context);
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (uid == null || uid.isEmpty() || usm == null) {
            return Result.success();
        }
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        PackageManager pm = context.getPackageManager();
        UsageEvents events = usm.queryEvents(midnight.getTimeInMillis(), now);
        UsageEvents.Event event = new UsageEvents.Event();
        long unlocks = 0;
        String current = null;
        long since = 0;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            int type = event.getEventType();
            String pkg = event.getPackageName();
            if (type == UsageEvents.Event.KEYGUARD_HIDDEN) {
                unlocks++;
            }
            // A session ends on the next foreground switch, on its own app's move to the
            // background, or on screen-off or lock.
            boolean ends = type == UsageEvents.Event.MOVE_TO_FOREGROUND || type == UsageEvents.Event.SCREEN_NON_INTERACTIVE
                    || type == UsageEvents.Event.KEYGUARD_SHOWN || (type == UsageEvents.Event.MOVE_TO_BACKGROUND && pkg != null && pkg.equals(current));
            if (ends && current != null) {
                count(current, since, event.getTimeStamp());
                current = null;
            }
            // Counted like ChildSignedInActivity.queryScreenTimeByApp: launchable apps other than
            // this one, the system UI and launchers.
            if (type == UsageEvents.Event.MOVE_TO_FOREGROUND && pkg != null && !pkg.equals(context.getPackageName())
                    && !pkg.contains("systemui") && !pkg.contains("launcher") && pm.getLaunchIntentForPackage(pkg) != null) {
                current = pkg;
                since = event.getTimeStamp();
            }
        }
        if (current != null) {
            count(current, since, now);
        }

        MainForegroundService service = MainForegroundService.instance;
        long total = 0;
        List<Map<String, Object>> topApps = new ArrayList<>();
        Map<String, Long> categories = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        for (Map.Entry<String, Long> app : byApp.entrySet()) {
            long seconds = app.getValue() / 1000L;
            String category = service != null ? service.categoryOf(app.getKey()) : null;
            names.put(app.getKey(), label(pm, app.getKey()));
            total += seconds;
            if (category != null) {
                categories.put(category, categories.getOrDefault(category, 0L) + seconds);
            }
            Map<String, Object> row = new HashMap<>();
            row.put("appName", names.get(app.getKey()));
            row.put("usageSeconds", seconds);
            if (category != null) {
                row.put("category", category);
            }
            topApps.add(row);
        }
        topApps.sort((a, b) -> Long.compare((Long) b.get("usageSeconds"), (Long) a.get("usageSeconds")));
        Map<String, Long> hours = new HashMap<>();
        Map<String, Map<String, Long>> hourApps = new HashMap<>();
        for (Map.Entry<String, Map<String, Long>> hour : byHourApp.entrySet()) {
            hours.put(hour.getKey(), byHour.get(hour.getKey()) / 1000L);
            Map<String, Long> apps = new HashMap<>();
            for (Map.Entry<String, Long> app : hour.getValue().entrySet()) {
                apps.merge(AutostartHelper.sanitizeFirebaseKey(names.get(app.getKey())), app.getValue() / 1000L, Long::sum);
            }
            hourApps.put(hour.getKey(), apps);
        }
        Map<String, Object> summary = new HashMap<>();
        summary.put("totalScreenTimeSeconds", total);
        summary.put("unlockCount", unlocks);
        summary.put("usageByHour", hours);
        summary.put("usageByHourApp", hourApps);
        summary.put("topApps", new ArrayList<>(topApps.subList(0, Math.min(10, topApps.size()))));
        summary.put("categoryUsageSeconds", categories);

        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));
        String hash = uid + "/" + day + "/" + summary.hashCode();
        SharedPreferences cache = context.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE);
        if (hash.equals(cache.getString("wellbeingSummaryHash", null))) {
            return Result.success();
        }
        FirebaseDatabase.getInstance().getReference("users/childs").child(uid).child("wellbeingReports/daily").child(day)
                .updateChildren(summary)
                .addOnSuccessListener(done -> cache.edit().putString("wellbeingSummaryHash", hash).apply())
                .addOnFailureListener(new FailureLoggingListener(18));
        return Result.success();
    }

    /** Adds pkg's time in front from..to, split at the hours it spans. */
    private void count(String pkg, long from, long to) {
        while (from < to) {
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(from);
            String hour = String.valueOf(next.get(Calendar.HOUR_OF_DAY));
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            next.add(Calendar.HOUR_OF_DAY, 1);
            long span = Math.min(to, next.getTimeInMillis()) - from;
            byApp.merge(pkg, span, Long::sum);
            byHour.merge(hour, span, Long::sum);
            byHourApp.computeIfAbsent(hour, h -> new HashMap<>()).merge(pkg, span, Long::sum);
            from += span;
        }
    }

    private static String label(PackageManager pm, String pkg) {
        try {
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
        } catch (PackageManager.NameNotFoundException e) {
            return pkg;
        }
    }
}
