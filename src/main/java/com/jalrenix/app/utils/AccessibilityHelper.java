/*
 * Runs a periodic protection self-check on the child device and reacts to each protection that is
 * lost or restored. runSelfCheck goes through the removal window, the device-admin re-arm,
 * accessibility, autostart, the three plain permissions, notification-listener access and the
 * screen lock in a fixed order. Each check stores its last seen state in SharedPreferences, so
 * alerts and status writes happen only on a change. Losses go to TamperAlerts, the tamperStatus
 * node and showRepairPrompt, and repairLevel lets only the lowest failing level show a prompt in
 * one run. The checks run on a single HandlerThread that startSelfCheckThread creates once, and
 * postRecheck posts work to that same thread.
 */
package com.jalrenix.app.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.activities.BedtimeLockActivity;
import com.jalrenix.app.activities.ChildSignedInActivity;
import com.jalrenix.app.broadcasts.HeartbeatAlarmReceiver;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.services.MainForegroundService;
import com.jalrenix.app.services.MediaGuardListenerService;
import com.jalrenix.app.services.UninstallProtectionService;

import app.security.BootGuardLoop;
import tasks.ForeignVpnRunnable;

import java.util.HashMap;

public abstract class AccessibilityHelper {
    /**
     * Failures of the system service are swallowed, so cancelling an id that was never posted or
     * calling this without a notification service does nothing.
     */
    public static void cancelNotification(Context context, int notificationId) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        } catch (Throwable unused) {
        }
    }

    /**
     * Returns true only when the observed state differs from the stored one. The stored value
     * defaults to true, so a permission first seen as false still counts as a true -> false loss
     * and raises an alert.
     */
    public static boolean syncPermissionState(Context context, SharedPreferences sharedPreferences, String prefKey, boolean state, String alertType, String alertMessage) {
        boolean stored = sharedPreferences.getBoolean(prefKey, true);
        if (stored == state) {
            return false;
        }
        // Only a loss alerts. A false -> true change is stored and returned as a change, but it is
        // silent.
        if (stored && !state) {
            TamperAlerts.raiseTamperAlert(context, alertType, alertMessage);
            Log.w("ProtectionSelfCheck", "permission lost: " + alertType);
        }
        // Storing the new value is what keeps the next run with the same state from alerting
        // again.
        sharedPreferences.edit().putBoolean(prefKey, state).apply();
        return true;
    }

    /**
     * The setting is a colon-separated list of component names. The service matches in its full
     * class form or in the package-relative ".services..." form, case-insensitively. A missing
     * setting or any exception counts as disabled.
     */
    public static boolean isAccessibilityServiceEnabled(Context ctx) {
        try {
            String s = Settings.Secure.getString(ctx.getContentResolver(), "enabled_accessibility_services");
            if (s == null) return false;
            String full = ctx.getPackageName() + "/" + UninstallProtectionService.class.getName();
            String short_ = ctx.getPackageName() + "/" + ".services.UninstallProtectionService";
            for (String part : s.split(":")) {
                if (part.equalsIgnoreCase(full) || part.equalsIgnoreCase(short_)) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Lives in process memory only and maps a prompt key to the reason it was held back. It is
     * emptied again on a process restart.
     */
    public static final HashMap deferredPrompts = new HashMap();

    /**
     * Logs only when the reason for a key changes. A null reason clears the key, so calling it
     * with null when nothing is recorded returns at the first check without a log line.
     */
    public static void recordDeferredPrompt(String key, String reason) {
        String prev = (String) deferredPrompts.get(key);
        if (reason == null ? prev == null : reason.equals(prev)) return;
        if (reason == null) {
            deferredPrompts.remove(key);
            return;
        }
        deferredPrompts.put(key, reason);
        Log.w("ProtectionSelfCheck", "FV-D1: " + key + " repair prompt DEFERRED (reason: " + reason
                + ") — no notification, no page; retried on the next neutral tick");
    }

    /**
     * Set on the first self-check that finds accessibility down. It ensures the persisted reprompt
     * stamp for "a11y" is cleared only once per process.
     */
    public static volatile boolean accessibilityRevivalHandled = false;
    /**
     * Makes the "not sent yet" log appear once per unsent episode, and it is reset when an alert
     * is sent.
     */
    public static volatile boolean accessibilityAlertInFlight = false;
    /**
     * Lower means more urgent (R1=0 ... R4=3). runSelfCheck resets it to MAX_VALUE on each run and
     * lowers it as failures are found.
     */
    public static int repairLevel = Integer.MAX_VALUE;
    public static HandlerThread handlerThread;
    public static Handler handler;
    public static BootGuardLoop recheckTask;
    public static final long processStartRealtime = SystemClock.elapsedRealtime();

    /**
     * Does nothing until startSelfCheckThread has created the handler. The application context is
     * passed so no Activity is held by the posted task.
     */
    public static void postRecheck(Context ctx) {
        Handler h = handler;
        if (h == null || ctx == null) return;
        Context app = ctx.getApplicationContext();
        h.post(new ForeignVpnRunnable(app, 12));
    }

    /**
     * From API 24 it measures from the real process start. Older devices measure from when this
     * class was loaded, which can be later and so gives a smaller uptime.
     */
    public static long getProcessUptime() {
        long startRealtime;
        if (Build.VERSION.SDK_INT >= 24) {
            startRealtime = android.os.Process.getStartElapsedRealtime();
        } else {
            startRealtime = processStartRealtime;
        }
        return SystemClock.elapsedRealtime() - startRealtime;
    }

    private static final int R1 = 0, R2 = 1, R3M = 2, R4 = 3;

    /**
     * The prompt is throttled per key by a stamp under "selfcheck_prompt_at_<key>", deferred while
     * getBlockingReason returns a reason, and otherwise posted as an ongoing notification. For
     * mode 2 the prompt also gets a full-screen intent and possibly a direct page start.
     */
    public static void showRepairPrompt(Context ctx, SharedPreferences p, long now, String key, int notifId, String title, String text, Intent screen) {
        String stampKey = "selfcheck_prompt_at_" + key;
        long last = p.getLong(stampKey, 0L);
        // Reprompts at most every 10 min. With last=1,000,000 and now=1,300,000 the 300,000 ms gap
        // is under 600,000, so it returns. If the clock went back (now < last), the prompt is
        // allowed.
        if (last > 0 && now - last < 600000L && now >= last) return;
        String keyguardReason = getBlockingReason(ctx);
        // Ranks follow the repair levels. Any key not listed, such as "screenlock", gets R4.
        int rank = "a11y".equals(key) ? R1
                : "autostart".equals(key) ? R2
                : "media".equals(key) ? R3M : R4;
        boolean inProtectionHome = ChildSignedInActivity.isResumed;
        // mode 0: deferred, 1: notification only, 2: notification plus full-screen page
        int mode = (keyguardReason != null) ? 0 : ((inProtectionHome || rank != R4) ? 2 : 1);
        if (mode == 0) {
            recordDeferredPrompt(key, keyguardReason);
            return;
        }
        // A prompt that is shown clears any earlier deferral for this key.
        recordDeferredPrompt(key, null);
        // The stamp is written before the notification is built, so a failure below still counts
        // as a prompt for the 10-min throttle.
        p.edit().putLong(stampKey, now).apply();
        // Needed because ctx can be a non-Activity context, both for startActivity below and for
        // the PendingIntent launch.
        screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Using notifId as request code keeps each key's PendingIntent apart.
            // FLAG_UPDATE_CURRENT makes a newer screen intent replace the older extras.
            PendingIntent pi = PendingIntent.getActivity(ctx, notifId, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager nm = (NotificationManager) ctx.getSystemService("notification");
            if (nm != null) {
                // Notification channels exist from API 26. The channel is created only when the
                // lookup finds none.
                if (android.os.Build.VERSION.SDK_INT >= 26
                        && com.jalrenix.app.services.NotificationHelper.getProtectionRepairChannel(nm) == null) {
                    com.google.firebase.messaging.AppNotificationChannels.beforeChannelCreated();
                    NotificationChannel ch = com.jalrenix.app.services.NotificationHelper.createProtectionRepairChannel();
                    com.jalrenix.app.services.NotificationHelper.setProtectionChannelDescription(ch);
                    nm.createNotificationChannel(ch);
                }
                // Ongoing, so the child cannot swipe it away. It stays until cancelNotification is
                // called with the same id once the state is repaired.
                NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, "protection_repair")
                        .setSmallIcon(R.drawable.ic_kidsafe)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_ERROR)
                        .setOngoing(true)
                        .setContentIntent(pi);
                if (mode == 2) {
                    nb.setFullScreenIntent(pi, true);
                }
                nm.notify(notifId, nb.build());
            }
        } catch (Throwable t) {
            Log.w("ProtectionSelfCheck", "repair notification failed: " + t.getMessage());
        }
        // Mode 1 ends here with the notification alone.
        if (mode != 2) {
            Log.w("ProtectionSelfCheck", "FV-D1: " + key + " reminder posted as a notification only (no page outside our home screen)");
            return;
        }
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService("power");
            boolean interactive = pm != null && pm.isInteractive();
            // The blocking reason is read again because it may have appeared while the
            // notification was being posted.
            String nowReason = getBlockingReason(ctx);
            if (nowReason != null) {
                Log.w("ProtectionSelfCheck", "FV-D1: " + key + " page NOT started (reason: " + nowReason + " appeared)");
            } else if (interactive) {
                boolean allowed = true;
                try {
                    // Before API 23 there is no overlay permission to check, so the page is always
                    // allowed there. A failed check leaves it allowed.
                    if (android.os.Build.VERSION.SDK_INT >= 23) allowed = Settings.canDrawOverlays(ctx);
                } catch (Throwable ignored) { }
                if (allowed) ctx.startActivity(screen);
            }
        } catch (Throwable t) {
            Log.w("ProtectionSelfCheck", "repair page start failed: " + t.getMessage());
        }
    }

    /** Returns why a repair prompt has to wait right now, or null when it may be shown. */
    public static String getBlockingReason(Context ctx) {
        // A failure while reading the lock schedule counts as locked, so a prompt is held back
        // rather than shown over a lock.
        boolean screenLock;
        try {
            screenLock = ParentalControlUtils.isScreenLocked(ctx)
                    && ParentalControlUtils.isScreenLockInEffect(
                    ParentalControlUtils.getScreenLockStartMs(ctx),
                    ParentalControlUtils.getScreenLockEndMs(ctx),
                    System.currentTimeMillis(), true);
        } catch (Throwable t) { screenLock = true; }
        boolean bedtime = MainForegroundService.serviceActive
                || BedtimeLockActivity.visible;
        // A failure reading the keyguard counts as unlocked.
        boolean keyguard;
        try {
            android.app.KeyguardManager km = (android.app.KeyguardManager) ctx.getSystemService("keyguard");
            keyguard = km != null && km.isKeyguardLocked();
        } catch (Throwable t) { keyguard = false; }
        // Starts from BedtimeLockActivity.grantActive, and any non-idle telephony call state is
        // ORed in.
        boolean callState = BedtimeLockActivity.grantActive;
        try {
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) ctx.getSystemService("phone");
            callState |= (tm != null && tm.getCallState() != android.telephony.TelephonyManager.CALL_STATE_IDLE);
        } catch (Throwable ignored) { }
        boolean ownScreen = ChildSignedInActivity.isResumed;
        String fgRaw = MainForegroundService.getForegroundReading();
        boolean phoneSurface = false;
        boolean permitted = false;
        // fgRaw has the form "package|class". "com.x|Main" gives pkg "com.x" and cls "Main".
        // "com.x|" gives cls "". With no '|' the whole string is the package.
        if (fgRaw != null) {
            int sep = fgRaw.indexOf('|');
            String pkg = sep > 0 ? fgRaw.substring(0, sep) : fgRaw;
            String cls = (sep < 0 || sep + 1 >= fgRaw.length()) ? "" : fgRaw.substring(sep + 1);
            try {
                phoneSurface = ParentalControlUtils.isActivityAllowedInContext(ctx, pkg, cls)
                        || ParentalControlUtils.isCallerPermitted(ctx, pkg, cls);
            } catch (Throwable ignored) { }
            String own = ctx.getPackageName();
            // The foreground app is this package but not ChildSignedInActivity. Its own home
            // screen does not block.
            permitted = pkg != null && own != null && pkg.equals(own) && !ownScreen;
        }
        boolean enforceWindow = CallFlowState.isEnforcementActive();
        boolean incomingCall = MainForegroundService.incomingCall;
        // The first true flag wins, in this order. So a device that is in bedtime and in a call
        // reports "bedtime".
        return screenLock ? "lock_device"
                : bedtime ? "bedtime"
                : keyguard ? "keyguard"
                : callState ? "call_active"
                : enforceWindow ? "call_flow"
                : incomingCall ? "incoming_call"
                : phoneSurface ? "phone_surface"
                : permitted ? "own_screen" : null;
    }

    /**
     * Returns 0 when a service instance is running, 1 while the process is under 30 s old, 2 when
     * the service is enabled in settings but not running, and 3 when it is not enabled. A running
     * instance wins even within the first 30 s.
     */
    public static int accessibilityState(Context ctx) {
        boolean enabled = isAccessibilityServiceEnabled(ctx);
        boolean serviceInstanceAlive = UninstallProtectionService.isServiceRunning();
        long uptime = getProcessUptime();
        if (serviceInstanceAlive) return 0;
        if (uptime < 30000L) return 1;
        return enabled ? 2 : 3;
    }

    /**
     * Tracks accessibility loss as episodes. A true -> false edge opens a pending alert.
     * Recovering before the alert is sent counts the episode as merged. The alert is sent at most
     * once per 60 s while accessibility is still down. The return value tells whether the ok state
     * changed.
     */
    public static boolean checkAccessibilityState(Context ctx, SharedPreferences p, long now, int state) {
        boolean accessibilityOk = (state == 0);
        // The default of true means a first run that finds accessibility down starts a loss
        // episode.
        boolean compat = p.getBoolean("lastAccessibilityOk", true);
        boolean changed = accessibilityOk != compat;
        if (compat && !accessibilityOk) {
            // State 2 means enabled in settings but with no running instance, which the message
            // calls crashed.
            boolean zombie = (state == 2);
            p.edit()
                    .putBoolean("a11yLossAlertPending", true)
                    .putBoolean("a11yLossPendingZombie", zombie)
                    .apply();
            HashMap status = new HashMap();
            status.put("accessibilityZombie", zombie);
            status.put("accessibilityConnected", false);
            status.put("accessibilityLostAt", now);
            pushTamperStatus(ctx, status);
            // Clears a flag in another preferences file so the accessibility dialog can show again
            // during this loss.
            ctx.getSharedPreferences("com.jalrenix.app.prefs", Context.MODE_PRIVATE).edit().putBoolean("accessibility_dialog_shown", false).apply();
            Log.w("ProtectionSelfCheck", "accessibility LOST (" + (zombie ? "crashed/zombie" : "off") + ") — new loss episode");
        } else if (!compat && accessibilityOk) {
            // The alert was never sent, so this episode is added to the merged count and mentioned
            // in the next alert.
            if (p.getBoolean("a11yLossAlertPending", false)) {
                int merged = p.getInt("a11yLossMergedCount", 0) + 1;
                p.edit().putBoolean("a11yLossAlertPending", false).putInt("a11yLossMergedCount", merged).apply();
                Log.w("ProtectionSelfCheck", "OBS-REL-1: accessibility restored before its alert could be sent (inside the 60-s spacing) — counted (" + merged + ") for the next alert");
            }
            HashMap status = new HashMap();
            status.put("accessibilityZombie", false);
            status.put("accessibilityConnected", true);
            pushTamperStatus(ctx, status);
            // 7301 is the id runSelfCheck gives the "a11y" repair prompt, so restoring
            // accessibility removes that notification. Removing the stamp lets a later loss prompt
            // at once.
            cancelNotification(ctx, 7301);
            p.edit().remove("selfcheck_prompt_at_a11y").apply();
        }
        if (changed) {
            p.edit().putBoolean("lastAccessibilityOk", accessibilityOk).apply();
        }
        // The pending alert is retried on every run while accessibility stays down, even on runs
        // with no edge.
        if (!accessibilityOk && p.getBoolean("a11yLossAlertPending", false)) {
            long lastAlert = p.getLong("tamperAlertAt_accessibility_disabled", 0L);
            // Sends when no alert stamp exists, when the clock went back, or when 60 s have
            // passed. With lastAlert=100,000 and now=130,000 only 30 s have passed, so nothing is
            // sent.
            boolean spaced = (lastAlert <= 0L || now < lastAlert || now - lastAlert >= 60_000L);
            if (spaced) {
                boolean zombie = p.getBoolean("a11yLossPendingZombie", false);
                int merged = p.getInt("a11yLossMergedCount", 0);
                String msg = zombie
                        ? "Junior Secure's protection service stopped working on the child's phone (Android shows it as crashed). App blocking, website filtering and uninstall protection are off until it is turned back on. The child has been asked to fix it."
                        : "Junior Secure's accessibility protection was turned off on the child device. App-block and uninstall protection are affected.";
                // Example: merged=1 adds "1 more time", and merged=3 adds "3 more times".
                if (merged > 0) {
                    msg += " It was also switched off and back on " + merged
                            + (merged == 1 ? " more time" : " more times") + " since the last alert.";
                }
                boolean sent = TamperAlerts.raiseTamperAlert(ctx, "accessibility_disabled", msg);
                // Only a successful send clears the pending flag and the merged count. Otherwise
                // the episode stays pending for the next run.
                if (sent) {
                    accessibilityAlertInFlight = false;
                    p.edit().putBoolean("a11yLossAlertPending", false).putInt("a11yLossMergedCount", 0).apply();
                    Log.w("ProtectionSelfCheck", "OBS-REL-1: accessibility-loss episode alerted (merged earlier episodes: " + merged + ")");
                } else if (!accessibilityAlertInFlight) {
                    accessibilityAlertInFlight = true;
                    Log.w("ProtectionSelfCheck", "R6-R1: accessibility-loss alert NOT sent yet (previous write in flight / no uid / flag off) — episode kept pending, retried on the next tick or binding event");
                }
            }
        }
        return changed;
    }

    public static void runSelfCheck(Context ctx) {
        // This cache file holds all the edge flags and prompt stamps the checks below use.
        SharedPreferences cache = ctx.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Reset on every run, so the priority of a prompt depends only on the failures found in
        // this run.
        repairLevel = Integer.MAX_VALUE;
        try {
            long until = ctx.getApplicationContext()
                    .getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    .getLong("inAppRemovalUntil", 0L);
            // inAppRemovalUntil still set after its window has closed means the app was not
            // removed, so the protection flags are restored.
            if (until > 0 && !AutostartHelper.isWithinLeadWindow(until, now)) {
                ParentalControlUtils.restoreProtectionFlags(ctx, "removal window ended with the app still installed");
            }
        } catch (Throwable t) { Log.w("InAppRemoval", "restore check failed: " + t.getMessage()); }
        try {
            Context appCtx = ctx.getApplicationContext();
            SharedPreferences ap = appCtx.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            // adminRearmSince is a start time. While it is set, the code waits for device admin to
            // become active again.
            long since = ap.getLong("adminRearmSince", 0L);
            if (since > 0) {
                boolean active = ActivationGuard.isAdminActive(appCtx);
                /* blockUninstall=false means the removal was authorised, so the
                 * watcher disarms instead of alerting. */
                boolean uninstallBlocked = ap.getBoolean("blockUninstall", true);
                // Either case ends the watch and removes both keys, so a later re-arm starts
                // fresh.
                if (active || !uninstallBlocked) {
                    ap.edit().remove("adminRearmSince").remove("adminRearmAlerted").apply();
                    Log.w("AdminRearm", active
                            ? "re-armed: device admin is active again — watcher disarmed"
                            : "watcher disarmed: protection is meant to be off now (blockUninstall=false: authorised removal or remote unpair)");
                } else {
                    boolean alreadyAlerted = ap.getBoolean("adminRearmAlerted", false);
                    // The grace time is 5 min. A clock that moved back (now < since) also counts
                    // as over, so the alert is not held back for ever.
                    boolean graceOver = since > 0 && !alreadyAlerted
                            && (now < since || now - since >= 5 * 60_000L);
                    if (graceOver) {
                        long elapsedMs = now - since;
                        /* The reported time never drops below the 5-min grace,
                         * also when the clock moved backwards. */
                        long safeElapsedMs = Math.max(
                                300000L,
                                Math.max(0, elapsedMs));
                        String msg = "Junior Secure's device-administrator protection is still OFF on the child's"
                                + " phone " + (safeElapsedMs / 60_000) + " min after a \"Remove & Uninstall\" was"
                                + " cancelled. The app is still installed, but it is easier to uninstall until"
                                + " this is turned back on: open Junior Secure on the child's phone and enter"
                                + " your PIN when asked to activate the device administrator.";
                        boolean sent = TamperAlerts.raiseTamperAlert(appCtx,"protection_not_restored", msg);
                        // adminRearmAlerted is set only after a send succeeds, so a failed send is
                        // retried on the next run.
                        if (sent) {
                            ap.edit().putBoolean("adminRearmAlerted", true).apply();
                            Log.w("AdminRearm", "device admin still off " + (elapsedMs / 1000)
                                    + " s after a cancelled removal — parent alerted once (protection_not_restored)");
                        }
                    }
                }
            }
        } catch (Throwable t) { Log.w("AdminRearm", "re-arm check failed: " + t.getMessage()); }
        // State 1 (process younger than 30 s) skips all accessibility handling this run, and the
        // accessibility change is then false.
        int state = accessibilityState(ctx);
        boolean accessibility = false;
        if (state == 1) {
        } else {
            boolean accessibilityOkNow = (state == 0);
            accessibility = checkAccessibilityState(ctx, cache, now, state);
            if (!accessibilityOkNow) {
                // R1 is the lowest level, so every later prompt in this run fails its "level <=
                // repairLevel" test.
                repairLevel = Math.min(repairLevel, R1);
            /* The persisted reprompt stamp is cleared once per process, so the
             * first prompt after a revival is shown at once. */
            if (!accessibilityRevivalHandled) {
                accessibilityRevivalHandled = true;
                cache.edit().remove("selfcheck_prompt_at_a11y").apply();
                Log.w("ProtectionSelfCheck", "D53: accessibility lost at process revival — immediate repair prompt (persisted reprompt stamp cleared once for this process)");
            }
            /* Prefer the per-service details page, but only when it resolves
             * and any permission it requires is held. */
            Intent a11y = null;
            // Build.VERSION_CODES.R is API 30, where the per-service accessibility details page is
            // available.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                Intent candidate = new Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS")
                        .putExtra(Intent.EXTRA_COMPONENT_NAME,
                                new ComponentName(ctx, UninstallProtectionService.class).flattenToString());
                try {
                    android.content.pm.ResolveInfo ri = ctx.getPackageManager().resolveActivity(candidate, 0);
                    android.content.pm.ActivityInfo ai = ri != null ? ri.activityInfo : null;
                    // A page that is guarded by a permission this app does not hold would make
                    // startActivity fail, so in that case the general settings page is used.
                    boolean reachable = ai != null && (ai.permission == null
                            || ctx.checkSelfPermission(ai.permission) == android.content.pm.PackageManager.PERMISSION_GRANTED);
                    if (reachable) a11y = candidate;
                } catch (Throwable ignore) { }
            }
            if (a11y == null) {
                a11y = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
            }
            showRepairPrompt(ctx, cache, now, "a11y", 7301, "Junior Secure protection stopped", "Tap to turn Junior Secure back on in Accessibility settings.", a11y);
            }
        }
        boolean xm = false;
        if (ParentalControlUtils.isXiaomiFamilyDevice()) {
            int auto = ParentalControlUtils.getAutoStartState(ctx);
            String autoStr = (auto == 1) ? "ON" : (auto == 0 ? "OFF" : "UNKNOWN");
            // True on the first observation too, because nothing is stored yet and null never
            // equals a state string.
            xm = !autoStr.equals(cache.getString("autostartStateSeen", null));
            if (xm) cache.edit().putString("autostartStateSeen", autoStr).apply();
            if (auto == 0) {
                long off = cache.getLong("autostartOffSince", 0L);
                // The first OFF run stores the start of the episode. Later OFF runs keep that time
                // so the 2-min grace is measured from the first.
                if (off <= 0) { off = now; cache.edit().putLong("autostartOffSince", off).apply(); }
                Intent as = AutostartHelper.getAutostartIntent(ctx);
                /* Only the lowest failing level gets a repair prompt in one run. */
                repairLevel = Math.min(repairLevel, R2);
                // Example: if accessibility already set repairLevel to 0, then 1 <= 0 is false and
                // no autostart prompt is shown.
                if (as != null && R2 <= repairLevel) {
                    showRepairPrompt(ctx, cache, now, "autostart", 7302, "Turn on Autostart for Junior Secure", "Without Autostart, protection stops when the phone closes the app. Tap and switch Junior Secure ON.", as);
                }
                /* The parent is alerted once per OFF episode after 2 min. */
                boolean alerted = cache.getBoolean("autostartOffAlerted", false);
                // With off=1,000,000 the alert becomes due at now=1,120,000 or later.
                boolean graceOver = off > 0 && now - off >= 120_000L;
                if (!alerted && graceOver) {
                    boolean sent = TamperAlerts.raiseTamperAlert(ctx, "autostart_disabled", "Autostart is OFF for Junior Secure on the child's phone. If the phone closes the app, protection will not restart until Autostart is turned back on. The child has been asked to turn it on.");
                    // The flag is set only after a send succeeds, so a failed send is retried on the next run.
                    if (sent) cache.edit().putBoolean("autostartOffAlerted", true).apply();
                }
            } else if (auto == 1
                    && (cache.contains("autostartOffSince") || cache.contains("autostartOffAlerted"))) {
                cache.edit().remove("autostartOffSince").remove("autostartOffAlerted").remove("selfcheck_prompt_at_autostart").apply();
                cancelNotification(ctx, 7302);
            }
        }
        /* Permission flags alert only on an observed true -> false transition. */
        boolean permissionChanged = accessibility | xm;
        {
            boolean notifOn;
            try {
                notifOn = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
            } catch (Throwable t) { notifOn = true; }
            boolean usageOn = com.jalrenix.app.utils.AppHealthUtils.hasUsageStatsAccess(ctx);
            boolean overlayOn;
            try {
                overlayOn = android.os.Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(ctx);
            } catch (Throwable t) { overlayOn = true; }
            // The non-short-circuit | makes all three checks run and store their state, even after
            // the first has already reported a change.
            boolean permsChanged = syncPermissionState(ctx, cache,"perm_ok_notifications", notifOn, "notifications_disabled", "Notifications for Junior Secure were turned off on the child's phone. Protection warnings can no longer be shown to the child.")
                    | syncPermissionState(ctx, cache, "perm_ok_usage", usageOn, "usage_access_revoked", "Usage access for Junior Secure was turned off on the child's phone. Screen time and time limits may stop working.")
                    | syncPermissionState(ctx, cache, "perm_ok_overlay", overlayOn, "overlay_revoked", "\"Display over other apps\" was turned off for Junior Secure on the child's phone. Block screens may not appear.");
            if (permsChanged) {
                // All three current values are written together when any one of them changed.
                HashMap permStatus = new HashMap();
                permStatus.put("notificationsEnabled", notifOn);
                permStatus.put("usageAccessGranted", usageOn);
                permStatus.put("overlayGranted", overlayOn);
                pushTamperStatus(ctx, permStatus);
            }
            permissionChanged |= permsChanged;
        }
        /* Media control goes through Notification access. When it is missing
         * and no settings page resolves, nothing is tracked or prompted. */
        boolean mediaChanged = false;
        {
            boolean granted = false;
            boolean probed;
            try {
                granted = NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.getPackageName());
                probed = true;
            } catch (Throwable t) { probed = false; }
            Intent notif = null;
            if (probed && !granted) {
                PackageManager pm0 = ctx.getPackageManager();
                // API 30 adds a detail page for a single listener. If it does not resolve, the
                // general listener settings page is tried instead.
                if (Build.VERSION.SDK_INT >= 30) {
                    notif = new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                            .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                                    new ComponentName(ctx, MediaGuardListenerService.class)
                                            .flattenToString());
                    if (notif.resolveActivity(pm0) == null) notif = null;
                }
                if (notif == null) {
                    notif = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    if (notif.resolveActivity(pm0) == null) notif = null;
                }
            }
            // When access is missing and no settings page resolves, the state is neither stored
            // nor prompted, as the comment above says.
            if (probed && (granted || notif != null)) {
                // The default of true means a first run without access counts as a change and
                // pushes mediaControlGranted=false.
                mediaChanged = cache.getBoolean("perm_ok_media_listener", true) != granted;
                if (mediaChanged) {
                    cache.edit().putBoolean("perm_ok_media_listener", granted).apply();
                    HashMap mediaStatus = new HashMap();
                    mediaStatus.put("mediaControlGranted", granted);
                    pushTamperStatus(ctx, mediaStatus);
                    Log.w("ProtectionSelfCheck", "media control (notification access) "
                            + (granted ? "granted" : "NOT granted"));
                }
                if (!granted) {
                    repairLevel = Math.min(repairLevel, R3M);
                    if (R3M <= repairLevel) {
                        showRepairPrompt(ctx, cache, now, "media", 7303,
                                "Allow Junior Secure media control",
                                "Junior Secure needs Notification access to stop the sound of blocked apps. Tap and allow it.",
                                notif);
                    }
                } else if (mediaChanged) {
                    // The notification is cancelled and its stamp removed only on the run where
                    // access comes back, not on every granted run.
                    cancelNotification(ctx, 7303);
                    cache.edit().remove("selfcheck_prompt_at_media").apply();
                }
                /* A listener that is enabled but not bound gets a rebind request
                 * and its component re-announced, at most every 2 min. */
                if (granted && Build.VERSION.SDK_INT >= 24) {
                    try {
                        boolean bound = MediaGuardListenerService.instance != null;
                        long uptime = getProcessUptime();
                        long lastRebind = cache.getLong("media_listener_rebind_at", 0L);
                        // The rebind happens only after 30 s of uptime, at most every 2 min unless
                        // the clock went back, and never while autostart is known to be OFF on
                        // devices where isXiaomiFamilyDevice is true.
                        if (!bound && uptime >= 30000L
                                && (lastRebind <= 0L || now - lastRebind >= 120000L || now < lastRebind)
                                && (!ParentalControlUtils.isXiaomiFamilyDevice() || ParentalControlUtils.getAutoStartState(ctx) != 0)) {
                            // The stamp is written before the attempt, so a failing rebind is
                            // still spaced 2 min apart.
                            cache.edit().putLong("media_listener_rebind_at", now).apply();
                            ComponentName listener = new ComponentName(ctx, MediaGuardListenerService.class);
                            NotificationListenerService.requestRebind(listener);
                            PackageManager pm1 = ctx.getPackageManager();
                            // Disabling and then resetting to the default state republishes the
                            // component. DONT_KILL_APP keeps this process running during the
                            // change.
                            pm1.setComponentEnabledSetting(listener, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                            pm1.setComponentEnabledSetting(listener, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                            Log.w("ProtectionSelfCheck", "OBS-GC-4: media listener enabled but not bound — component re-announced for a re-bind");
                        }
                    } catch (Throwable t) {
                        Log.w("ProtectionSelfCheck", "OBS-GC-4: re-bind failed: " + t.getMessage());
                    }
                }
            }
        }
        permissionChanged |= mediaChanged;
        /* Removal of the screen lock is alerted once, and only after a secure
         * lock has been seen on this device. */
        boolean screenLockChanged = false;
        {
            boolean secure = AppHealthUtils.isDeviceSecure(ctx);
            // On the first run there is no stored value, so the current state is pushed once even
            // though there was no change.
            boolean hadEdge = cache.contains("screenLockSecure");
            boolean lastSecure = cache.getBoolean("screenLockSecure", secure);
            screenLockChanged = !hadEdge || lastSecure != secure;
            if (screenLockChanged) {
                cache.edit().putBoolean("screenLockSecure", secure).apply();
                HashMap lockStatus = new HashMap();
                lockStatus.put("screenLockSecure", secure);
                pushTamperStatus(ctx, lockStatus);
                Log.w("ProtectionSelfCheck", "DEC: screen lock " + (secure ? "secure" : "NOT secure"));
            }
            if (secure) {
                // The stored keys are rewritten only when something needs updating, so a lock that
                // stays secure makes no write on each run.
                if (!cache.getBoolean("screenLockSecureSeen", false)
                        || cache.contains("screenLockRemovedAlerted")
                        || cache.contains("selfcheck_prompt_at_screenlock")) {
                    cache.edit()
                            .putBoolean("screenLockSecureSeen", true)
                            .remove("screenLockRemovedAlerted")
                            .remove("selfcheck_prompt_at_screenlock")
                            .apply();
                }
                /* The lock is back: dismiss the repair notification on the change only. */
                if (screenLockChanged && hadEdge) {
                    cancelNotification(ctx, 7304);
                }
            } else {
                repairLevel = Math.min(repairLevel, R4);
                Intent sec = AppHealthUtils.resolveLockScreenSettingsIntent(ctx);
                // R4 is the highest level, so this prompt is shown only when no lower level failed
                // in this run.
                if (sec != null && R4 <= repairLevel) {
                    showRepairPrompt(ctx, cache, now, "screenlock", 7304,
                            "Set a screen lock",
                            "Junior Secure needs a PIN, pattern or password on this phone, "
                            + "so protection is on before anyone can use it after a restart. Tap to set one.",
                            sec);
                }
                boolean seen = cache.getBoolean("screenLockSecureSeen", false);
                boolean alerted = cache.getBoolean("screenLockRemovedAlerted", false);
                // A device that never had a secure lock stored gets the repair prompt but never
                // this alert.
                if (seen && !alerted) {
                    boolean sent = TamperAlerts.raiseTamperAlert(ctx, "screen_lock_removed",
                            "The screen lock (PIN, pattern or password) was removed from the child's phone. "
                            + "Without it, apps can be used for a few seconds after a restart before protection starts. "
                            + "The child has been asked to set it again.");
                    if (sent) {
                        cache.edit().putBoolean("screenLockRemovedAlerted", true).apply();
                        Log.w("ProtectionSelfCheck", "DEC: screen lock REMOVED — parent alerted once");
                    }
                }
            }
        }
        /* A changed state reports an extra heartbeat right away. */
        if (permissionChanged | screenLockChanged) {
            HeartbeatAlarmReceiver.reportEnforcementHealth(ctx,
                    ctx.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE));
        }
    }

    /**
     * synchronized together with the handler check makes this safe to call more than once: only
     * the first call with a non-null context creates the thread. The first recheckTask runs 32 s
     * later.
     */
    public static synchronized void startSelfCheckThread(Context ctx) {
        if (ctx == null || handler != null) return;
        Context app = ctx.getApplicationContext();
        handlerThread = new HandlerThread("ProtectionSelfCheck");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        recheckTask = new BootGuardLoop(app, 2);
        handler.postDelayed(recheckTask, 32000L);
    }

    /** Writes the given fields into users/childs/{childKey}/tamperStatus;
     * failures are only logged. */
    public static void pushTamperStatus(Context ctx, HashMap verdict) {
        // Without a resolvable child key the write is skipped with no retry, and the status the
        // callers computed is not stored for later. updateChildren changes only the fields in the
        // map and keeps the other tamperStatus fields.
        try {
            String childKey = ParentalControlUtils.resolveCurrentUid(ctx);
            if (childKey == null || childKey.isEmpty()) return;
            FirebaseDatabase.getInstance().getReference("users").child("childs").child(childKey).child("tamperStatus")
                    .updateChildren(verdict);
        } catch (Throwable t) {
            Log.w("ProtectionSelfCheck", "tamperStatus write failed: " + t.getMessage());
        }
    }
}
