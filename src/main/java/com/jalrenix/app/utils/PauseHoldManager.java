/*
 * Keeps the child on ForeignVpnBlockActivity while internet pause is on, this app's VPN tunnel is
 * down and VPN consent is missing. start posts holdTask on the handler, and holdTick makes each
 * decision and returns the delay to the next tick. The hold state lives in static fields shared by
 * holdTick, releaseHold and stopHold: any passing condition releases and resets the episode, and a
 * later arm starts fresh with its own single parent alert. The same class also applies
 * device-owner layers (uninstall block, safe-boot restriction, runtime-permission grants), and
 * relinquishDeviceOwner undoes them before dropping owner and admin rights. Ticks do nothing until
 * start has set appContext.
 */
package com.jalrenix.app.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.UserManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalrenix.app.activities.ChildSignedInActivity;
import com.jalrenix.app.activities.ForeignVpnBlockActivity;
import com.jalrenix.app.broadcasts.AdminReceiver;
import com.jalrenix.app.services.DeviceApiHelper;
import com.jalrenix.app.services.MainForegroundService;
import logging.LogHelper;
import androidx.activity.result.LogAndTextHelpers;

/**
 * Consent-lost hold while internet pause is on, plus the device-owner policy layers.
 *
 * The hold engages when pause is on, our VPN tunnel is down and the VPN consent is missing:
 * the child is kept on {@link ForeignVpnBlockActivity} until the consent is back, and the
 * parent is alerted once per episode. The hold stands aside while the consent dialog, the
 * system UI, allowed screens or calls are in front.
 */
public abstract class PauseHoldManager {

    private static final String TAG = "PauseVpnHold";

    // Parent alert wording for a lost VPN consent while pause is on.
    private static final String ALERT_BODY =
            "Internet pause is on, but the VPN permission Harbor Kids needs for it was removed or refused on the child's phone. The phone is held on a protection screen until the permission is given again; emergency calls and calls to you still work.";

    /**
     * Set by start and cleared by stopHold; holdTask is posted on this handler.
     */
    public static Handler handler;
    public static Context appContext;
    /**
     * Non-null while the tick is scheduled; start treats a non-null value as already running.
     */
    public static androidx.emoji2.text.GuardThreadTask holdTask;
    /**
     * Marks an armed episode: set when all hold conditions first hold together, and cleared by
     * releaseHold and stopHold.
     */
    public static volatile boolean holdActive;
    public static long holdStartedAt;     // elapsedRealtime at arm
    public static boolean alertSent;      // once per episode
    /**
     * Read only by holdTick here, to tell whether an alert for this episode already went out
     * elsewhere; compared with holdStartedAt using a 10 s slack.
     */
    public static volatile long lastAlertAt;
    public static long lastRaiseAt;       // one hold screen raise per second
    public static String lastHoldReason;  // logs on identity change only
    // Logs stand-aside edges only, like lastHoldReason.
    public static boolean consentNoticeShown;

    /**
     * Delay returned when there is no context, pause is off or first-run setup is running; the
     * other paths return 1000 ms.
     */
    private static final long HOLD_TICK_MS = 2000;
    private static final long ALERT_DELAY_MS = 5000;  // let a mid-handover window settle first
    private static final long RAISE_COOLDOWN_MS = 1000;

    /**
     * The device-owner layer grants only those entries this app actually requests, but denies all
     * of them on off-boarding.
     */
    public static final String[] runtimePermissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_BACKGROUND_LOCATION",
            "android.permission.CAMERA",
            "android.permission.RECORD_AUDIO",
            "android.permission.READ_PHONE_STATE",
            "android.permission.POST_NOTIFICATIONS",
            "android.permission.ACTIVITY_RECOGNITION"
    };

    /**
     * One hold tick. Returns the delay in milliseconds until the next tick.
     */
    public static long holdTick() {
        // Without the context that start sets there is nothing to read, so the tick just keeps
        // running at the slow rate.
        Context context = appContext;
        if (context == null) {
            return HOLD_TICK_MS;
        }

        boolean paused = false;
        try {
            // A failed read leaves paused false, so the hold is released rather than armed.
            paused = context.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE).getBoolean("internetPaused", false);
        } catch (Throwable e) { }
        if (!paused) {
            releaseHold("internet pause is off");
            return HOLD_TICK_MS;
        }

        boolean firstLaunch = false;
        try {
            // Defaults to true, so a missing flag counts as setup still running and also releases
            // the hold.
            firstLaunch = ParentalControlUtils.readKidSafeBoolean(context, "com.jalrenix.app.utils.CHILD_FIRST_LAUNCH", true);
        } catch (Throwable e) { }
        if (firstLaunch) {
            releaseHold("first-run setup in progress");
            return HOLD_TICK_MS;
        }

        // Is a VPN owned by this app up? Unreadable states count as up.
        boolean tunnelUp = true;
        // On API 29+ the tunnel counts as up only if some VPN network is owned by this process's
        // uid; if getAllNetworks finds none, tunnelUp stays false. Older versions rely on
        // VpnStateMonitor and count every state except DOWN as up.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) DeviceApiHelper.getConnectivityManager(context);
                if (connectivityManager != null) {
                    tunnelUp = false;
                    int myUid = android.os.Process.myUid();
                    for (Network network : connectivityManager.getAllNetworks()) {
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                && capabilities.getOwnerUid() == myUid) {
                            tunnelUp = true;
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure counts as up, so a query error never arms the hold.
                tunnelUp = true;
            }
        } else if (TunnelDetector.detectTunnel() == NetworkState.DOWN) {
            tunnelUp = false;
        }
        if (tunnelUp) {
            releaseHold("our block tunnel is up");
            return 1000L;
        }

        boolean consentMissing;
        try {
            // VpnService.prepare returns an intent only while the user still has to grant VPN
            // consent, so non-null means consent is missing; an exception counts as consent
            // present.
            consentMissing = VpnService.prepare(context) != null;
        } catch (Throwable e) {
            consentMissing = false;
        }
        if (!consentMissing) {
            releaseHold("VPN consent present \u2014 the VPN service owns recovery");
            return 1000L;
        }

        // Arms once per episode: holdStartedAt and a cleared alertSent mark the start until
        // releaseHold clears holdActive.
        long armedNow = SystemClock.elapsedRealtime();
        if (!holdActive) {
            holdActive = true;
            holdStartedAt = armedNow;
            alertSent = false;
            Log.w(TAG,
                    "D45-b hold: internet paused, our VPN is down and our VPN consent is MISSING \u2014 holding the child (reason: consent_missing) until the consent is back");
        }

        long now = SystemClock.elapsedRealtime();
        // Foreground reading is "package|activity".
        String reading = MainForegroundService.getForegroundReading();
        // Example: "com.x|com.x.Main" gives package com.x and activity com.x.Main. "com.x" with no
        // separator gives the whole string as the package and an empty activity. A leading '|'
        // gives separator 0, so the whole reading stays the package.
        String activityName = "";
        String foregroundPkg;
        if (reading != null) {
            int separator = reading.indexOf('|');
            foregroundPkg = separator > 0 ? reading.substring(0, separator) : reading;
            if (separator >= 0 && separator + 1 < reading.length()) {
                activityName = reading.substring(separator + 1);
            }
        } else {
            foregroundPkg = null;
        }

        // Lookup failures leave both flags false, so an error never relaxes the hold.
        boolean alwaysAllowed = false;
        boolean callScreen = false;
        if (foregroundPkg != null) {
            try {
                alwaysAllowed = ParentalControlUtils.isActivityAllowedInContext(context, foregroundPkg, activityName);
                callScreen = ParentalControlUtils.isCallerPermitted(context, foregroundPkg, activityName);
            } catch (Throwable e) { }
        }

        // The hold screen is up but belongs to another hold.
        boolean otherHoldShowing = false;
        // When the block screen is up but the "pause hold" registry entry is missing or inactive,
        // another hold owns the screen, and this one stands aside instead of raising over it.
        if (ForeignVpnBlockActivity.isForeground) {
            WindowGuardState owner = FullScreenGuard.windowStates.get("pause hold");
            otherHoldShowing = !(owner != null && owner.guardEnabled);
        }

        String packageName = context.getPackageName();
        boolean callAppsAllowed = CallPolicy.allowsCallApps();
        boolean inCall = false;
        try {
            // Telephony state is checked first and the foreground service flag second; either one
            // being non-idle counts as in a call.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                inCall = true;
            }
        } catch (Throwable e) { }
        if (!inCall) {
            inCall = MainForegroundService.callActive;
        }

        long requestAt = ChildSignedInActivity.lastVpnRequestMillis;
        // The starting value stands aside for 15 s after the last VPN request, e.g. request at
        // 40000 and now 52000 gives 12000 < 15000. A non-empty foreground package replaces this
        // value entirely, so the window only counts when the reading is null or empty.
        boolean standAside = requestAt > 0L && now >= requestAt && now - requestAt < 15000L;
        if (otherHoldShowing) {
            standAside = true;
        } else if (foregroundPkg != null && !foregroundPkg.isEmpty()) {
            // Stands aside for always-allowed apps, for call screens when call apps are allowed or
            // a call is live, for the VPN consent dialog and system UI, and for this app's own
            // screens except YouTubeBlockedActivity.
            standAside = alwaysAllowed
                    || (callScreen && (callAppsAllowed || inCall))
                    || "com.android.vpndialogs".equals(foregroundPkg)
                    || "com.android.systemui".equals(foregroundPkg)
                    || (foregroundPkg.equals(packageName)
                        && !(activityName != null && activityName.contains("YouTubeBlockedActivity")));
        }

        // Three outcomes: stand aside; raise the hold screen when no consent flow is active; or,
        // while a consent flow is active, stand aside and log that edge once.
        if (standAside) {
            lastHoldReason = null;
        } else if (!AutostartHelper.isHeartbeatGraceActive(now, getConsentLaunchAt(now, context),
                ChildSignedInActivity.lastVpnRequestMillis, ChildSignedInActivity.vpnConsentAnsweredAt,
                ChildSignedInActivity.lastStoppedAt,
                ChildSignedInActivity.startedCount > 0 && !ChildSignedInActivity.isResumed)) {
            // consentNoticeShown only switches the edge logging on and off; it never gates the
            // raise.
            if (consentNoticeShown) {
                consentNoticeShown = false;
                Log.w(TAG, "R5V-D1: hold re-armed \u2014 the consent dialog answered, left the screen or never came up");
            }
            MainForegroundService service = MainForegroundService.instance;
            // The foreground service can defer this hold for the given package, and then nothing
            // is raised on this tick.
            if (service != null && service.shouldDeferHold("pause hold", foregroundPkg == null ? "unknown" : foregroundPkg)) {
                lastHoldReason = null;
            } else {
                long lastRaise = lastRaiseAt;
                // Raises at most once per RAISE_COOLDOWN_MS: a raise at 30000 blocks further
                // raises until 31000. A stamp later than now is ignored rather than treated as a
                // recent raise.
                if (!(lastRaise > 0L && now >= lastRaise && now - lastRaise < RAISE_COOLDOWN_MS)) {
                    lastRaiseAt = now;
                    try {
                        Intent intent = new Intent(context, ForeignVpnBlockActivity.class);
                        // NEW_TASK is required to start an activity from a non-activity context;
                        // SINGLE_TOP with CLEAR_TOP reuses an existing instance instead of
                        // stacking copies.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(intent);
                        if (foregroundPkg == null) {
                            foregroundPkg = "unknown";
                        }
                        // Logs only when the covered package changes, so a steady hold does not
                        // log every second.
                        if (!foregroundPkg.equals(lastHoldReason)) {
                            lastHoldReason = foregroundPkg;
                            Log.w(TAG, "D45-b hold: hold screen raised over " + foregroundPkg + " (reason: consent_missing)");
                        }
                    } catch (Throwable e) {
                        LogAndTextHelpers.logNonFatalWarning(e, new StringBuilder("D45-b hold: raise failed: "), TAG);
                    }
                }
            }
        } else {
            lastHoldReason = null;
            if (!consentNoticeShown) {
                consentNoticeShown = true;
                Log.w(TAG, "R5V-D1: hold stands aside \u2014 VPN consent requested / dialog showing (reading: "
                        + (foregroundPkg == null ? "none" : foregroundPkg) + ")");
            }
        }

        // VpnConsentRescue runs only while the consent-flow test reports a request or dialog in
        // progress.
        if (shouldHold(context)) {
            VpnConsentRescue.check(context);
        }

        boolean sent = alertSent;
        long startedAt = holdStartedAt;
        long alertAt = lastAlertAt;
        // Alerts once per episode, after ALERT_DELAY_MS, and only if no alert stamp falls from 10
        // s before the episode start onward. Example: armed at 100000 with lastAlertAt 0, the tick
        // at 105000 sees 5000 >= 5000 and sends. With lastAlertAt 95000 (>= 90000), the else
        // branch marks the episode alerted without sending. alertSent is set before sending, so a
        // false result is not retried.
        if (!sent && (alertAt <= 0L || alertAt < startedAt - 10000L) && armedNow - startedAt >= ALERT_DELAY_MS) {
            alertSent = true;
            if (ForeignVpnGuard.sendAlert(context, "consent_lost", ALERT_BODY)) {
                Log.w(TAG, "D45-b hold: parent alerted once for this episode");
            } else {
                Log.w(TAG, "D45-b hold: no new parent alert \u2014 this episode was already alerted (shared stamp / window)");
            }
        } else if (!alertSent && lastAlertAt > 0L && lastAlertAt >= holdStartedAt - 10000L) {
            // An alert for this episode already went out elsewhere.
            alertSent = true;
        }
        return 1000L;
    }

    /**
     * Does nothing unless this app is device owner; any failure is logged and swallowed, so later
     * steps may be skipped.
     */
    public static void applyDeviceOwnerPolicies(Context context) {
        try {
            DevicePolicyManager dpm = getDevicePolicyManager(context);
            if (dpm == null) return;

            String pkg = context.getPackageName();
            if (!dpm.isDeviceOwnerApp(pkg)) {
                return;
            }

            // Every DPM call below identifies this app by its AdminReceiver component.
            ComponentName admin = new ComponentName(context.getApplicationContext(), AdminReceiver.class);

            // 1. Block uninstall of this app
            dpm.setUninstallBlocked(admin, pkg, true);

            // 2. Disable Safe Mode — Android 6.0+ (API 23)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    dpm.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT);
                } catch (Exception e) {
                    // Not supported on this device
                }
            }

            // 3. Lock runtime permission states via DPM (Android 6.0+)
            lockRuntimePermissions(context);

        } catch (Exception e) {
            Log.e("DeviceOwnerManager", "applyPolicies failed", e);
        }
    }

    /**
     * Returns whether a VPN consent request or its dialog is currently in progress.
     */
    public static boolean shouldHold(Context context) {
        // Recomputes the same consent-flow test holdTick uses, with a fresh clock and the consent
        // launch stamp.
        long nowClock = SystemClock.elapsedRealtime();
        return AutostartHelper.isHeartbeatGraceActive(nowClock, getConsentLaunchAt(nowClock, context),
                ChildSignedInActivity.lastVpnRequestMillis, ChildSignedInActivity.vpnConsentAnsweredAt,
                ChildSignedInActivity.lastStoppedAt,
                ChildSignedInActivity.startedCount > 0 && !ChildSignedInActivity.isResumed);
    }

    /**
     * Device owner only: sets the auto-grant permission policy and marks each requested
     * runtime permission of this app as granted.
     */
    public static void lockRuntimePermissions(Context context) {
        // DPM permission grants need API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            DevicePolicyManager dpm = getDevicePolicyManager(context);
            if (dpm == null) return;

            String pkg = context.getPackageName();
            if (!dpm.isDeviceOwnerApp(pkg)) return; // only on real Device Owner

            ComponentName admin = new ComponentName(context.getApplicationContext(), AdminReceiver.class);

            // Step 1: auto-grant runtime permissions via the policy layer.
            try {
                // Sets the policy first; a failure here is ignored, so the explicit grants below
                // are still attempted.
                DeviceApiHelper.setPermissionPolicyAutoGrant(dpm, admin);
            } catch (Exception e) {
                // best-effort
            }

            // Step 2: explicitly mark each permission requested by this build as GRANTED.
            java.util.Set<String> requested = new java.util.HashSet<>();
            // If package info cannot be read, requested stays empty and no grant is set.
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (pi != null && pi.requestedPermissions != null) {
                    java.util.Collections.addAll(requested, pi.requestedPermissions);
                }
            } catch (Exception ignored) { }
            String[] permissions = runtimePermissions;

            for (String perm : permissions) {
                if (perm == null) continue;
                // Only set DPM grant state for permissions actually requested in this build.
                if (!requested.contains(perm)) continue;
                try {
                    DeviceApiHelper.setPermissionGrantGranted(dpm, admin, pkg, perm);
                } catch (Exception e) {
                    // best-effort
                }
            }
        } catch (Exception e) {
            Log.e("DeviceOwnerManager", "lockRuntimePermissions failed", e);
        }
    }

    /**
     * Off-boarding: clears every protection layer so the app can be uninstalled and the
     * device reused. Never throws.
     */
    public static void relinquishDeviceOwner(Context context) {
        // Every later step, including the prefs and the DPM lookup, uses the application context.
        context = context.getApplicationContext();

        try {
            // The local flags are cleared first and each later step has its own try, so a failing
            // DPM call never stops the remaining clean-up.
            android.content.SharedPreferences p = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            p.edit()
                    .putBoolean("blockUninstall", false)
                    .putBoolean("blockFactoryReset", false)
                    .apply();
        } catch (Exception e) { /* best-effort */ }

        try {
            AutostartHelper.setBlockUninstall(context, false);
            AutostartHelper.setBlockFactoryReset(context, false);
        } catch (Exception e) { /* best-effort */ }

        try {
            DevicePolicyManager dpm = getDevicePolicyManager(context);
            if (dpm != null) {
                String pkg = context.getPackageName();
                if (dpm.isDeviceOwnerApp(pkg)) {
                    ComponentName admin = new ComponentName(context.getApplicationContext(), AdminReceiver.class);

                    // 1) Uninstall block
                    try { dpm.setUninstallBlocked(admin, pkg, false); } catch (Exception e) { /* best-effort */ }

                    // 2) User restrictions
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try { dpm.clearUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT); } catch (Exception e) { /* best-effort */ }
                    }
                    try { dpm.clearUserRestriction(admin, UserManager.DISALLOW_UNINSTALL_APPS); } catch (Exception e) { /* best-effort */ }
                    try { dpm.clearUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET); } catch (Exception e) { /* best-effort */ }
                    try { dpm.clearUserRestriction(admin, UserManager.DISALLOW_APPS_CONTROL); } catch (Exception e) { /* best-effort */ }

                    // 3) Runtime-permission layer: deny each permission, then reset the policy.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Denies every listed permission, not only the requested ones that
                        // lockRuntimePermissions granted.
                        String[] kept = runtimePermissions;

                        for (String perm : kept) {
                            try { DeviceApiHelper.setPermissionGrantDenied(dpm, admin, pkg, perm); } catch (Exception e) { /* best-effort */ }
                        }

                        try {
                            DeviceApiHelper.setPermissionPolicyPrompt(dpm, admin);
                        } catch (Exception e) { /* best-effort */ }
                    }

                    // 4) Finally drop device-owner rights.
                    try { dpm.clearDeviceOwnerApp(pkg); } catch (Exception e) {
                        // A failure here is logged, but the success message below is still
                        // written.
                        Log.e("DeviceOwnerManager", "clearDeviceOwnerApp failed: " + e.getMessage());
                    }
                    Log.w("DeviceOwnerManager", "Device Owner RELINQUISHED — app is now uninstallable, device reusable");
                }
            }
        } catch (Exception e) {
            Log.e("DeviceOwnerManager", "relinquish failed", e);
        }

        // Drop the Device-Admin layer as well.
        try {
            // Runs even when the app was never device owner or clearing failed, because the
            // device-admin grant is removed separately.
            DevicePolicyManager dpm = getDevicePolicyManager(context);
            ComponentName admin = new ComponentName(context.getApplicationContext(), AdminReceiver.class);
            if (dpm != null && dpm.isAdminActive(admin)) {
                dpm.removeActiveAdmin(admin);
            }
        } catch (Exception e) {
            Log.e("DeviceOwnerManager", "removeActiveAdmin failed", e);
        }
        Log.w("DeviceOwnerManager", "Off-boarding: all protection layers cleared — device is now removable");
    }

    /**
     * Callers check the result for null before use.
     */
    public static DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getApplicationContext()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /** Leaves the hold and forgets the episode state. */
    public static void releaseHold(String reason) {
        // Logs only a real release, because the release paths run on every idle tick.
        if (holdActive) {
            LogHelper.logJoined("D45-b hold released (reason: ", reason, ")", TAG);
        }
        // lastRaiseAt and holdStartedAt are kept; the next arm sets a new holdStartedAt.
        holdActive = false;
        alertSent = false;
        lastHoldReason = null;
        consentNoticeShown = false;
    }

    /** Cancels the tick and forgets hold state. */
    public static synchronized void stopHold() {
        // The pending tick is removed before the handler reference is dropped, otherwise the
        // posted task would still run.
        if (handler != null && holdTask != null) handler.removeCallbacks(holdTask);
        handler = null;
        holdTask = null;
        // Unlike releaseHold, this also resets the raise cooldown, but it leaves alertSent as it
        // is.
        holdActive = false;
        lastRaiseAt = 0;
        lastHoldReason = null;
        consentNoticeShown = false;
    }

    /** Starts the hold tick. Does nothing when it is already running. */
    public static synchronized void start(Context context, Handler mainHandler) {
        // A non-null holdTask makes repeated calls a no-op until stopHold clears it.
        if (context == null || mainHandler == null || holdTask != null) return;
        appContext = context.getApplicationContext();
        handler = mainHandler;
        holdTask = new androidx.emoji2.text.GuardThreadTask(3);
        // The first tick runs HOLD_TICK_MS after start.
        handler.postDelayed(holdTask, HOLD_TICK_MS);
    }

    /**
     * Returns the wall time of the last VPN consent launch if its stamp is still current,
     * else 0.
     */
    public static long getConsentLaunchAt(long nowClock, Context context) {
        long[] stamp = AutostartHelper.readCrossProcessStamp(context, "vpn_consent_launch");
        if (stamp == null) {
            return 0L;
        }
        // stamp[1] is returned only when AutostartHelper judges the stamp to be from the current
        // boot, so a launch from before a reboot reads as 0, meaning no launch.
        return AutostartHelper.isStampFromSameBoot(stamp[0], stamp[1], System.currentTimeMillis(), nowClock) ? stamp[1] : 0L;
    }
}
