/*
 * The alarm-driven keep-alive of the child side. Every alarm (request 9999, every 15 minutes, and
 * the VPN's own restart alarm 9997) restarts MainForegroundService and the filtering VPN when they
 * are not running, writes a failover heartbeat when the main service's own heartbeat has gone
 * stale, runs the update heartbeat (AppUpdateTask kind 1: clean-up, otaStatus, then the update
 * check, at most every 6 h) and schedules the next alarm. reportEnforcementHealth pushes the
 * protection states the self-check keeps in the cache to enforcementHealth, together with an
 * immediate heartbeat.
 * LOCKED_BOOT_COMPLETED, before the user first unlocks, starts only the boot guard.
 */
package com.jalrenix.app.broadcasts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.activities.FailureLoggingListener;
import com.jalrenix.app.services.BootGuardService;
import com.jalrenix.app.services.BootPolicy;
import com.jalrenix.app.services.ContentFilteringVpnService;
import com.jalrenix.app.services.DelayedTask;
import com.jalrenix.app.services.MainForegroundService;
import com.jalrenix.app.utils.AccessibilityHelper;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.AppUpdateManager;
import com.jalrenix.app.utils.AppUpdateTask;
import com.jalrenix.app.utils.AutostartHelper;
import com.jalrenix.app.utils.EnforcementGate;
import com.jalrenix.app.utils.HeartbeatSourceGate;
import com.jalrenix.app.utils.ParentalControlUtils;

import java.util.HashMap;

public class HeartbeatAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "HeartbeatAlarmReceiver";
    /** Action of the explicit alarm intent built by createIntent. */
    public static final String ACTION_HEARTBEAT = "com.jalrenix.ACTION_HEARTBEAT";
    /** Action of the package-scoped heartbeat broadcast (manifest filter). */
    public static final String ACTION_STATIC_HEARTBEAT = "com.jalrenix.ACTION_STATIC_HEARTBEAT";
    /** Request code of the repeating heartbeat alarm. */
    public static final int REQUEST_HEARTBEAT = 9999;
    /** Time between two alarms. */
    public static final long INTERVAL_MS = 15L * 60L * 1000L;
    /** A main-service heartbeat older than this is considered stale and the alarm writes one. */
    public static final long STALE_AFTER_MS = 20L * 60L * 1000L;

    /** The explicit intent every heartbeat alarm carries. */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, HeartbeatAlarmReceiver.class);
        intent.setAction(ACTION_HEARTBEAT);
        return intent;
    }

    /** Same intent as createIntent; used where alarms are cancelled. */
    public static Intent buildIntent(Context context) {
        return createIntent(context);
    }

    /** Sets the next heartbeat alarm INTERVAL_MS from now, exact when the app may use exact alarms. */
    public static void scheduleNextAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST_HEARTBEAT, createIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long triggerAt = System.currentTimeMillis() + INTERVAL_MS;
        boolean exactAllowed = Build.VERSION.SDK_INT < 31 || alarmManager.canScheduleExactAlarms();
        if (exactAllowed) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Before the first unlock only direct-boot-aware parts run: the boot guard enforces the
        // saved snapshot each second until BOOT_COMPLETED has brought the main service up.
        if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())) {
            if (!EnforcementGate.isEnforcementSuppressed(app)) {
                ContextCompat.startForegroundService(app, new Intent(app, BootGuardService.class));
            }
            return;
        }
        String uid = ParentalControlUtils.resolveCurrentUid(app);
        if (uid == null || uid.isEmpty()) {
            Log.w(TAG, "heartbeat alarm: no child signed in \u2014 not rescheduled");
            return;
        }
        SharedPreferences cache = app.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE);
        // 1. The main service.
        if (MainForegroundService.instance == null) {
            try {
                ContextCompat.startForegroundService(app, new Intent(app, MainForegroundService.class));
            } catch (Exception e) {
                Log.w(TAG, "main service restart failed: " + e.getMessage());
            }
        }
        // 2. The filtering VPN, in the mode the pause flag asks for.
        if (!cache.getBoolean("vpnServiceRunning", false)) {
            try {
                Intent vpn = new Intent(app, ContentFilteringVpnService.class);
                vpn.setAction(cache.getBoolean("internetPaused", false)
                        ? "com.jalrenix.app.services.BLOCK_ALL" : "com.jalrenix.app.services.START");
                ContextCompat.startForegroundService(app, vpn);
            } catch (Exception e) {
                Log.w(TAG, "VPN restart failed: " + e.getMessage());
            }
        }
        // 3. The failover heartbeat.
        long now = System.currentTimeMillis();
        long lastBeat = cache.getLong("lastHeartbeatWrittenAt", 0L);
        if (lastBeat <= 0L || now - lastBeat >= STALE_AFTER_MS || now < lastBeat) {
            writeHeartbeat(app, uid, now, "alarm");
        }
        // 4. The update heartbeat, so a phone whose home stays closed still checks for an update.
        AppUpdateManager.backgroundExecutor.execute(new AppUpdateTask(new AppUpdateManager(app), 1));
        // 5. The next alarm.
        try {
            scheduleNextAlarm(app);
        } catch (Exception e) {
            Log.w(TAG, "next alarm not set: " + e.getMessage());
        }
    }

    /** Pushes the protection states held in the cache and an immediate heartbeat. */
    public static void reportEnforcementHealth(Context context, SharedPreferences cache) {
        String uid = ParentalControlUtils.resolveCurrentUid(context);
        if (uid == null || uid.isEmpty()) {
            return;
        }
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("accessibilityRunning", AccessibilityHelper.accessibilityState(context) == 0);
        fields.put("notificationsEnabled", cache.getBoolean("perm_ok_notifications", true));
        fields.put("usageAccessGranted", cache.getBoolean("perm_ok_usage", true));
        fields.put("overlayGranted", cache.getBoolean("perm_ok_overlay", true));
        fields.put("mediaControlGranted", cache.getBoolean("perm_ok_media_listener", true));
        if (cache.contains("screenLockSecure")) {
            fields.put("screenLockSecure", cache.getBoolean("screenLockSecure", false));
        }
        AutostartHelper.markHealthFields(uid, fields);
        writeHeartbeat(context, uid, System.currentTimeMillis(), "health");
    }

    /**
     * Writes isOnline/lastSync/lastHeartbeatSource; the REST copy acknowledges the beat through
     * DelayedTask, and the SDK copy logs a failure through FailureLoggingListener (8 for the main
     * service's own "handler" beat, 3 for the alarm's failover beat).
     */
    public static void writeHeartbeat(Context context, String uid, long now, String source) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("isOnline", true);
        data.put("lastSync", now);
        data.put("lastHeartbeatSource", source);
        HeartbeatSourceGate.setLastSource(context, source);
        AppHealthUtils.markHeartbeatUnacked(now, context);
        try {
            FirebaseDatabase.getInstance().getReference("users").child("childs").child(uid)
                    .updateChildren(data).addOnFailureListener(new FailureLoggingListener("handler".equals(source) ? 8 : 3));
        } catch (Throwable t) {
            Log.w(TAG, "failover heartbeat not written: " + t.getMessage());
        }
        AppHealthUtils.sendAuthoritativeHeartbeat(context, uid, data, new DelayedTask(new BootPolicy(context), now, 1));
    }
}
