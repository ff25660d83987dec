/*
 * Keeps a bedtime-style device lock enforced from a dedicated background thread, and reports
 * hand-made clock or time-zone changes to the parent. start3 checks the stored lock policy through
 * shouldGuard, then creates a handler thread, registers a screen-state receiver whose callbacks
 * run on that thread, and posts the enforcement task once. stop tears this down and clears the
 * shared static fields. checkForegroundApp judges the newest foreground app against the stored
 * rules, and raiseCallScreen rate-limits the call screen. registerClockWatcher runs onClockEvent
 * once and then on each clock broadcast; onClockEvent keeps its baseline and last alert time in
 * shared preferences.
 */
package com.jalrenix.app.utils;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import app.guard.LockGuardTask;

import com.jalrenix.app.activities.LockCallActivity;
import com.jalrenix.app.services.NotificationHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import logging.AppLog;

public abstract class BootLockGuard {
    private static final String TAG = "BootLockGuard";

    /**
     * Volatile, so a read on another thread sees the latest write. It is set only after the
     * thread, handler and receiver exist and is cleared first in stop; start3 does nothing while
     * it is true, so a second start cannot create a second thread.
     */
    public static volatile boolean active;
    /**
     * Shared state written by start3 and nulled by stop; guardHandler is bound to this thread's
     * looper, and stop unregisters screenReceiver through appContext.
     */
    public static HandlerThread guardThread;
    public static Handler guardHandler;
    public static BroadcastReceiver screenReceiver;
    public static Context appContext;
    public static long lastCheckMs;

    // The enforcement run, posted to the guard thread.
    public static final LockGuardTask enforceRunnable = new LockGuardTask(4);

    // Rate-limit marker for raiseCallScreen (SystemClock.elapsedRealtime()).
    public static long lastCallScreenMs = 0L;

    /**
     * isSecurityCenter compares a package only with the entry at index 0.
     */
    public static final String[] securityPackages = {"com.miui.securitycenter"};

    /**
     * Judges the app in front from the last minute of usage events:
     * 0 = nothing to judge or exempt, 1 = may stay, 2 = must be blocked
     * (its package is then written to outPackage[0]).
     */
    public static int checkForegroundApp(Context context, String[] outPackage) {
        try {
            // Without a usage manager the verdict is 1, so an unreadable event log never blocks
            // anything.
            UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService("usagestats");
            if (usageStats == null) {
                return 1;
            }
            long now = System.currentTimeMillis();
            // The window ends one second past now, so events stamped just after the read of the
            // clock are still included.
            UsageEvents events = usageStats.queryEvents(now - 60000L, now + 1000L);
            UsageEvents.Event event = new UsageEvents.Event();
            HashMap<String, Integer> lastEventType = new HashMap<>();
            String topPackage = null;
            long topTime = 0L;
            String topClass = "";
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                int eventType = event.getEventType();
                // 1 = moved to foreground, 2 = moved to background
                if (eventType != 1 && eventType != 2) {
                    continue;
                }
                lastEventType.put(event.getPackageName(), eventType);
                // Ties on timestamp go to the later event in the stream; with A and B both coming
                // to the foreground at t=100, B becomes topPackage.
                if (eventType == 1 && event.getTimeStamp() >= topTime) {
                    topPackage = event.getPackageName();
                    if (event.getClassName() == null) {
                        topClass = "";
                    } else {
                        topClass = event.getClassName();
                    }
                    topTime = event.getTimeStamp();
                }
            }
            if (topPackage == null) {
                return 0;
            }
            Integer lastType = lastEventType.get(topPackage);
            // The newest foreground package counts only if its last event is still a foreground
            // one: an app that came forward at t=10 and went back at t=20 with nothing newer gives
            // 0. System UI and launchers also give 0.
            if (lastType == null || lastType.intValue() != 1 || topPackage.contains("systemui")
                    || topPackage.contains("launcher")) {
                return 0;
            }
            if (topPackage.equals(context.getPackageName())) {
                return 1;
            }
            // Locale.US keeps the case folding independent of the device language; the class-name
            // checks stay case-sensitive.
            String lowerPackage = topPackage.toLowerCase(Locale.US);
            // Packages or classes that look like clocks, alarms or emergency screens always get 1
            // and are never blocked.
            if (!lowerPackage.contains("clock") && !lowerPackage.contains("alarm")
                    && !lowerPackage.contains("emergency") && !topClass.contains("Alarm")
                    && !topClass.contains("Emergency")) {
                PolicyRules rules = ParentalControlUtils.loadSettings(context);
                // No stored rules means nothing is blocked.
                if (rules == null) {
                    return 1;
                }
                if (ParentalControlUtils.isAllowed(rules, topPackage)) {
                    return 0;
                }
                if (ParentalControlUtils.isExempt(rules, topPackage, "", true)) {
                    return 1;
                }
                // Callers that need only the verdict may pass an empty array.
                if (outPackage.length > 0) {
                    outPackage[0] = topPackage;
                }
                return 2;
            }
            return 1;
        } catch (Throwable t) {
            // Any failure gives the same answer as an app that may stay.
            return 1;
        }
    }

    /**
     * Reports a hand-made change of the clock or the time zone to the parent,
     * at most once an hour.
     */
    public static void onClockEvent(Context context, String action) {
        // These preferences hold the baseline boot wall time, the elapsed time and boot count at
        // which it was taken, and the elapsed time of the last alert.
        SharedPreferences prefs = context.getSharedPreferences("com.jalrenix.app.sync", Context.MODE_PRIVATE);
        long baseMs = prefs.getLong("clockWatchBaseMs", 0L);
        long anchorElapsedMs = prefs.getLong("clockWatchAnchorElapsedMs", 0L);
        int storedBootCount = prefs.getInt("clockWatchBootCount", -1);
        int bootCount = Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Wall-clock time of boot; it moves only when the clock is set.
        long bootWallMs = System.currentTimeMillis() - elapsedRealtime;
        boolean timeSet = "android.intent.action.TIME_SET".equals(action);
        androidx.appcompat.app.ClockShiftResult drift;
        String message;
        if (timeSet) {
            int autoTime = Settings.Global.getInt(context.getContentResolver(), "auto_time", 1) == 1 ? 1 : 0;
            // A shift is measured only with a stored baseline and anchor, automatic time switched
            // off, and an anchor not past the current elapsed time; elapsedRealtime restarts at
            // boot, so an anchor from before a reboot can exceed it.
            if (baseMs != 0L && (anchorElapsedMs != 0L && elapsedRealtime >= anchorElapsedMs && autoTime == 0)
                    && storedBootCount == bootCount) {
                long shiftMs = bootWallMs - baseMs;
                // Shifts of ten minutes (600000 ms) or less take the other branch.
                if (Math.abs(shiftMs) > 600000L) {
                    drift = new androidx.appcompat.app.ClockShiftResult(shiftMs, true);
                } else {
                    drift = new androidx.appcompat.app.ClockShiftResult(0L, false);
                }
            } else {
                drift = new androidx.appcompat.app.ClockShiftResult(0L, true);
            }
            if (drift.retakeBaseline && drift.shiftMs == 0L) {
                prefs.edit().putLong("clockWatchBaseMs", bootWallMs)
                        .putLong("clockWatchAnchorElapsedMs", elapsedRealtime)
                        .putInt("clockWatchBootCount", bootCount).apply();
            }
            long shiftMs = drift.shiftMs;
            // Minutes are truncated: 900000 ms reads as 15 minutes, 659999 ms as 10.
            message = shiftMs != 0L
                    ? "The clock on the child's phone was changed by hand (by about " + Math.abs(shiftMs) / 60000L
                    + " minutes). Bedtime, schedules and daily limits follow the phone's clock." : null;
        } else if ("android.intent.action.TIMEZONE_CHANGED".equals(action)
                && (Settings.Global.getInt(context.getContentResolver(), "auto_time_zone", 1) == 1 ? 1 : 0) == 0) {
            message = "The time zone on the child's phone was changed by hand to " + TimeZone.getDefault().getID()
                    + ". Bedtime, schedules and daily limits follow the phone's clock.";
            drift = null;
        } else {
            message = null;
            drift = null;
        }
        if (message == null) {
            return;
        }
        long lastAlertAt = prefs.getLong("clockWatchLastAlertAt", 0L);
        // Hourly limit in elapsed time. The last alert at 1,000,000 ms and now at 2,000,000 ms
        // differ by less than 3,600,000, so nothing is sent; a stored value above the current
        // elapsed time, left from before a reboot, does not block.
        if (lastAlertAt != 0L && elapsedRealtime >= lastAlertAt && elapsedRealtime - lastAlertAt < 3600000L) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit().putLong("clockWatchLastAlertAt", elapsedRealtime);
        // When drift's retakeBaseline is set, the baseline moves to the current boot wall time along with the
        // alert, so the same change is not measured again.
        if (drift != null && drift.retakeBaseline) {
            editor.putLong("clockWatchBaseMs", bootWallMs).putLong("clockWatchAnchorElapsedMs", elapsedRealtime)
                    .putInt("clockWatchBootCount", bootCount);
        }
        editor.apply();
        TamperAlerts.raiseTamperAlert(context, "clock_changed", message);
    }

    public static boolean isLauncher(String pkg, String launcherPkg, String homePkg) {
        // Null or empty pkg gives false; otherwise any name containing "launcher" matches, as does
        // an exact match with either non-empty package given.
        return pkg != null && !pkg.isEmpty() && (pkg.contains("launcher")
                || launcherPkg != null && !launcherPkg.isEmpty() && pkg.equals(launcherPkg)
                || homePkg != null && !homePkg.isEmpty() && pkg.equals(homePkg));
    }

    public static boolean isSecurityCenter(String pkg) {
        if (pkg == null) {
            return false;
        }
        if (securityPackages[0].equals(pkg)) {
            return true;
        }
        return false;
    }

    public static boolean shouldGuard(Context context) {
        try {
            // The lock must be enabled and, for the current wall time, active under the stored
            // window and override; any exception means no guard.
            if (!ParentalControlUtils.isScreenLocked(context)) {
                return false;
            }
            return ParentalControlUtils.isScreenLockInEffect(ParentalControlUtils.getScreenLockStartMs(context), ParentalControlUtils.getScreenLockEndMs(context),
                    System.currentTimeMillis(), true);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Checks the clock once and registers a receiver for clock and time-zone changes. */
    public static BroadcastReceiver registerClockWatcher(Context context) {
        Context applicationContext = context.getApplicationContext();
        try {
            // The first check stores a baseline when none exists; a failure is only logged and the
            // receiver is still registered.
            onClockEvent(applicationContext, "android.intent.action.TIME_SET");
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("initial clock check failed: "),
                    "ClockChangeWatcher");
        }
        ClockChangeReceiver receiver = new ClockChangeReceiver(applicationContext);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.TIME_SET");
        filter.addAction("android.intent.action.TIMEZONE_CHANGED");
        if (Build.VERSION.SDK_INT >= 33) {
            NotificationHelper.registerReceiverCompat(applicationContext, receiver, filter);
        } else {
            applicationContext.registerReceiver(receiver, filter);
        }
        // The caller owns the returned receiver and must unregister it.
        return receiver;
    }

    public static boolean andNot(boolean value, boolean mask) {
        return value && !mask;
    }

    /** Brings up the call screen over an app shown above the keyguard, at most once a second. */
    public static void raiseCallScreen(Context context, String pkg) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // With calls at 5000 and 5600 ms the second is dropped; one at 6000 ms goes through. The
        // marker is set before the start, so a failed start also counts.
        if (elapsedRealtime - lastCallScreenMs < 1000L) {
            return;
        }
        lastCallScreenMs = elapsedRealtime;
        try {
            Intent intent = new Intent(context, LockCallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            context.startActivity(intent);
            Log.w(TAG, (pkg == null ? "an app" : pkg).concat(" over the keyguard while locked \u2014 call screen raised"));
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("call screen failed (lockNow still follows): "),
                    TAG);
        }
    }

    /**
     * Synchronized, so two concurrent starts cannot both pass the active check.
     */
    public static synchronized void start3(Context ctx, String reason) {
        if (!active) {
            try {
                if (ctx.getApplicationContext() != null) {
                    ctx = ctx.getApplicationContext();
                }
                // Stored even when shouldGuard then returns false.
                appContext = ctx;

                if (!shouldGuard(ctx)) {
                    return;
                }

                // Dedicated thread at DISPLAY priority.
                guardThread = new HandlerThread("js-boot-lock", Process.THREAD_PRIORITY_DISPLAY);
                guardThread.start();
                guardHandler = new Handler(guardThread.getLooper());

                // Delivers SCREEN_ON/OFF + USER_PRESENT to guardThread.
                screenReceiver = new BootLockReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_USER_PRESENT);
                if (Build.VERSION.SDK_INT >= 33) {
                    NotificationHelper.registerReceiverWithHandler(appContext, screenReceiver, filter, guardHandler);
                } else {
                    // Passing guardHandler runs onReceive on guardThread, so screen events and
                    // enforceRunnable are handled one at a time there.
                    appContext.registerReceiver(screenReceiver, filter, null, guardHandler);
                }

                active = true;

                // Enforce once immediately.
                guardHandler.post(enforceRunnable);

                Log.w(TAG, "started (" + reason + "): cached lock active — cover + lockNow whenever the keyguard is down");
            } catch (Throwable t) {
                Log.w(TAG, "start failed: " + t.getMessage());
                // active is still false here, so stop clears the partial thread and receiver
                // without logging "stopped".
                stop("start failed");
            }
        }
    }

    /** Stops the guard and unregisters its receiver. */
    public static void stop(String reason) {
        // Captured before clearing, so "stopped" is logged only when the guard had been running.
        boolean wasActive = active;
        active = false;
        ActivationGuard.postOnBootHandler(2, "guard stopped");
        try {
            if (screenReceiver != null && appContext != null) {
                // Unregister errors are ignored, such as the IllegalArgumentException for a
                // receiver that is not registered.
                appContext.unregisterReceiver(screenReceiver);
            }
        } catch (Throwable ignored) {}
        screenReceiver = null;
        // Queued enforcement runs are removed first; quitSafely then ends the looper after any
        // message already running returns.
        if (guardHandler != null) guardHandler.removeCallbacksAndMessages(null);
        if (guardThread != null) guardThread.quitSafely();
        guardHandler = null;
        guardThread = null;
        if (wasActive) AppLog.logJoined("stopped (", reason, ")", TAG);
    }
}
