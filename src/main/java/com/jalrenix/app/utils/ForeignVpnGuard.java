/*
 * Detects VPN networks owned by other apps and tries to put the device back under this app's
 * control. start creates a dedicated handler thread, registers a VPN network callback on it and
 * passes the same handler to PauseHoldManager. checkForeignVpns scans all networks and records
 * which foreign VPNs were seen or allowed. It then schedules either a paused backstop or a
 * VpnEjectTask, with a delay that grows on repeats. runPausedBackstop requests BLOCK_ALL, shows a
 * notice screen, sends alerts and posts a follow-up ContextTask every ten seconds. All state is
 * static, guarded by the class monitor or volatile flags; stop tears it down and clears the flags.
 */
package com.jalrenix.app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import androidx.activity.result.LogAndTextHelpers;

import com.jalrenix.app.activities.ForeignVpnBlockActivity;
import com.jalrenix.app.services.ContentFilteringVpnService;
import com.jalrenix.app.services.DeviceApiHelper;

import androidx.core.content.ContextCompat;
import logging.LogHelper;
import tasks.ContextTask;

import java.util.HashSet;

public abstract class ForeignVpnGuard {
    /**
     * Non-null handler marks the guard as running; start returns early while it is set, and
     * checkForeignVpns does nothing without it.
     */
    public static HandlerThread guardThread;
    public static Handler handler;
    public static VpnNetworkCallback networkCallback;
    public static android.content.Context appContext;

    /**
     * String forms of every foreign VPN network seen since the last scan that found none;
     * checkForeignVpns uses it to decide whether a detection is new.
     */
    public static final HashSet foreignVpnNetworks = new HashSet();

    /**
     * Foreign VPN networks excluded from ejection; subtracted from each scan and cleared together
     * with foreignVpnNetworks once no foreign VPN remains.
     */
    public static final HashSet allowedVpnNetworks = new HashSet();

    // Ring buffer of recent backstop timestamps, used to slow down re-blocking.
    public static final long[] recentEvents = new long[8];

    /**
     * Next slot to overwrite in recentEvents; wraps modulo its length, so only the last 8 events
     * are kept.
     */
    public static int ringIndex = 0;

    /**
     * Wall-clock time of the last notice screen, used as the cooldown base in runPausedBackstop.
     */
    public static volatile long lastNoticeAt = 0;

    /**
     * Set while an eject task is pending so repeated callbacks do not queue several; only stop
     * clears it here.
     */
    public static volatile boolean blockScheduled = false;

    /**
     * Set while a paused backstop is pending; runPausedBackstop clears it when pause ends, the
     * foreign VPN is gone, or the handler has been stopped.
     */
    public static volatile boolean backstopScheduled = false;

    private static final String TAG = "ForeignVpnGuard";
    public static final String ALERT_TYPE = "foreign_vpn";

    private static final long BLOCK_DELAY_MEDIUM_MS = 1000L;
    private static final long BLOCK_DELAY_STORM_MS = 5000L;
    /**
     * Events older than this many milliseconds no longer count toward the back-off in
     * countRecentEvents.
     */
    private static final long STORM_WINDOW_MS = 10000L;
    /**
     * Same-phase alerts within 10 minutes of the last one are suppressed.
     */
    private static final long ALERT_DUP_WINDOW_MS = 600000L;
    private static final long ALERT_MIN_INTERVAL_MS = 60000L;
    private static final String ALERT_FIELD_EVENT = "foreignVpnAlertAt_event";

    private static final String ALERT_FIELD_UNCONTROLLABLE = "foreignVpnAlertAt_uncontrollable";

    private static final String ALERT_FIELD_CONSENT_LOST = "foreignVpnAlertAt_consent_lost";

    /**
     * Uses NetworkCapabilities.getOwnerUid, available from API 29, so older devices always get an
     * empty set. Networks are identified by their toString form, and this app's own VPN is skipped
     * because its owner uid matches ours. Any failure is logged and yields whatever was collected
     * so far.
     */
    public static HashSet findForeignVpnNetworks(android.content.Context context) {
        HashSet result = new HashSet();
        if (context == null || Build.VERSION.SDK_INT < 29) return result;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) DeviceApiHelper.getConnectivityManager(context);
            if (cm == null) return result;
            int ownUid = android.os.Process.myUid();
            for (Network net : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps != null
                                && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                && caps.getOwnerUid() != ownUid) {
                    result.add(net.toString());
                }
            }
        } catch (Throwable t) {
            LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("network scan failed: "), TAG);
        }
        return result;
    }

    /**
     * Any failure, including a null context, reads as not paused.
     */
    public static boolean isInternetPaused(android.content.Context context) {
        try {
            return context.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE)
                    .getBoolean("internetPaused", false);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Idempotent: a second call while running returns without effect. On any failure stop() undoes
     * the partial setup, so a later start can try again.
     */
    public static void start(android.content.Context context) {
        synchronized (ForeignVpnGuard.class) {
            if (context == null || handler != null) return;
            if (Build.VERSION.SDK_INT < 29) return;
            if (!ChildRemoteConfigFlags.isForeignVpnGuardEnabled()) return;
            appContext = context.getApplicationContext();
            try {
                guardThread = new HandlerThread("js-vpnguard");
                guardThread.start();
                handler = new Handler(guardThread.getLooper());
                ConnectivityManager cm =
                        (ConnectivityManager) DeviceApiHelper.getConnectivityManager(appContext);
                if (cm != null) {
                    // Removing NOT_VPN and INTERNET from the request's default capabilities lets
                    // VPN networks match even when they do not advertise internet access.
                    NetworkRequest req =
                            new NetworkRequest.Builder()
                                    .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                    .build();
                    networkCallback = new VpnNetworkCallback();
                    // Callbacks arrive on the guard thread, not the main thread.
                    cm.registerNetworkCallback(req, networkCallback, handler);
                }
                handler.postDelayed(new androidx.emoji2.text.GuardThreadTask(1), 3_000L);
                PauseHoldManager.start(appContext, handler);
                android.os.Process.myUid();
            } catch (Throwable t) {
                android.util.Log.w(TAG, "start failed: " + t.getMessage());
                stop();
            }
        }
    }

    /**
     * Safe to call when already stopped. Clearing both scheduling flags and all pending handler
     * messages means a later start begins with no task considered in flight.
     */
    public static void stop() {
        synchronized (ForeignVpnGuard.class) {
            try {
                if (networkCallback != null && appContext != null) {
                    ConnectivityManager cm =
                            (ConnectivityManager)
                                    DeviceApiHelper.getConnectivityManager(appContext);
                    if (cm != null) cm.unregisterNetworkCallback(networkCallback);
                }
            } catch (Throwable t) {
            }
            networkCallback = null;
            PauseHoldManager.stopHold();
            blockScheduled = false;
            backstopScheduled = false;
            if (handler != null) handler.removeCallbacksAndMessages(null);
            handler = null;
            if (guardThread != null) guardThread.quitSafely();
            guardThread = null;
        }
    }

    /**
     * Reads appContext and handler once into locals so a concurrent stop cannot null them halfway
     * through.
     */
    public static void checkForeignVpns(String source) {
        android.content.Context ctx = appContext;
        Handler h = handler;
        if (ctx == null || h == null) return;
        HashSet current = findForeignVpnNetworks(ctx);
        // With no foreign VPN left, both sets are reset, so a VPN that comes back is treated as
        // new and any earlier allowance is dropped.
        if (current.isEmpty()) {

            synchronized (ForeignVpnGuard.class) {
                foreignVpnNetworks.clear();
                allowedVpnNetworks.clear();
            }
            return;
        }
        boolean paused = isInternetPaused(ctx);

        HashSet enforceTargets = new HashSet(current);
        boolean isNew;
        synchronized (ForeignVpnGuard.class) {
            // isNew is true if any current network was not seen before, e.g. seen {A}, current
            // {A,B} gives true; current {A} after {A,B} gives false.
            isNew = !foreignVpnNetworks.containsAll(current);
            foreignVpnNetworks.addAll(current);
            enforceTargets.removeAll(allowedVpnNetworks);
        }
        if (isNew) {
            android.util.Log.w(
                    TAG, "foreign VPN detected (" + source + "): " + current + " paused=" + paused);
        }

        // While paused only the backstop runs and no eject task is scheduled; the flag keeps a
        // single backstop pending at a time.
        if (paused) {
            synchronized (ForeignVpnGuard.class) {
                if (!backstopScheduled && handler == h) {
                    backstopScheduled = true;
                    h.postDelayed(new ContextTask(ctx, 8), 1_500L);
                }
            }
            if (isNew) {
                sendAlert(
                        ctx,
                        "active",
                        "Another VPN app tried to get around Internet pause. Junior Secure took the internet block back.");
            }
            return;
        }

        // Nothing to do if every current foreign VPN is allowed, or an eject task is already
        // pending.
        if (enforceTargets.isEmpty()) return;
        synchronized (ForeignVpnGuard.class) {
            if (blockScheduled || handler != h) return;
            blockScheduled = true;

            long now = System.currentTimeMillis();
            int recent = countRecentEvents(now);
            // Back off when the foreign VPN keeps coming back.
            long delay;
            // Counts of 0 to 2 recent events eject at once, 3 to 5 wait 1 s, and 6 to 8 wait 5 s.
            if (recent < 3) delay = 0L;
            else {
                delay = recent < 6 ? BLOCK_DELAY_MEDIUM_MS : BLOCK_DELAY_STORM_MS;
            }
            h.postDelayed(new VpnEjectTask(0, ctx, isNew), delay);
        }
    }

    /**
     * VpnService.prepare returns null when this app already holds VPN consent; an exception counts
     * as no consent.
     */
    public static boolean hasVpnConsent(android.content.Context context) {
        try {
            return VpnService.prepare(context) == null;
        } catch (Throwable t) {
            LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("prepare failed: "), TAG);
            return false;
        }
    }

    /**
     * Each step re-checks its exit conditions and clears backstopScheduled on exit, so
     * checkForeignVpns can schedule a fresh backstop later.
     */
    public static void runPausedBackstop(android.content.Context context) {
        if (!isInternetPaused(context)) {
            backstopScheduled = false;
            return;
        }
        HashSet current = findForeignVpnNetworks(context);
        if (current.isEmpty()) {

            backstopScheduled = false;
            return;
        }
        // Backstop runs are the events that feed the ring buffer and so the back-off in
        // checkForeignVpns.
        recordEvent(System.currentTimeMillis());
        boolean consent = hasVpnConsent(context);
        LogHelper.appendAndLog(
                new StringBuilder("paused backstop: foreign VPN still up ")
                        .append(current)
                        .append(" — prepare() took=")
                        .append(consent),
                consent ? ", BLOCK_ALL" : ", cannot re-block (notice only)",
                TAG);
        // BLOCK_ALL is only requested when consent is held; without it the run still shows the
        // notice and raises the uncontrollable alert.
        if (consent) {
            try {
                Intent b = new Intent(context, ContentFilteringVpnService.class);
                b.setAction("com.jalrenix.app.services.BLOCK_ALL");
                ContextCompat.startForegroundService(context, b);
            } catch (Throwable t) {
                LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("BLOCK_ALL start failed: "), TAG);
            }
        }
        long now = System.currentTimeMillis();
        if (AutostartHelper.isBlockSettled(now, lastNoticeAt, true)) {
            lastNoticeAt = now;
            try {
                Intent ni = new Intent(context, ForeignVpnBlockActivity.class);
                ni.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(ni);
                android.util.Log.w(TAG, "paused: notice screen shown");
            } catch (Throwable t) {
                LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("notice screen failed: "), TAG);
            }
        }
        if (!consent) {
            sendAlert(
                    context,
                    "uncontrollable",
                    "Another VPN app is keeping the internet on during Internet pause and Junior Secure could not switch it off (it may be set as Always-on VPN).");
        }

        // Reads the handler once; after stop it is null, so the flag is cleared instead of posting
        // another run.
        Handler h = handler;
        if (h != null) h.postDelayed(new ContextTask(context, 9), 10_000L);
        else backstopScheduled = false;
    }

    /**
     * Overwrites the oldest slot: with ringIndex 7 the time goes into slot 7 and the index wraps
     * to 0.
     */
    public static void recordEvent(long now) {
        synchronized (ForeignVpnGuard.class) {
            recentEvents[ringIndex] = now;
            ringIndex = (ringIndex + 1) % recentEvents.length;
        }
    }

    /**
     * Empty slots (0) are skipped, and so are timestamps in the future after a clock change. With
     * now 20000 and stored times 11000, 15000 and 9000, the difference for 9000 is 11000, outside
     * the window, so the count is 2.
     */
    public static int countRecentEvents(long now) {
        synchronized (ForeignVpnGuard.class) {
            int n = 0;
            for (long t : recentEvents) {
                if (t > 0 && (now - t) >= 0 && (now - t) < STORM_WINDOW_MS) n++;
            }
            return n;
        }
    }

    /**
     * Returns true only if an alert was actually raised. Each phase has its own last-sent time in
     * the cache preferences; any other phase shares the event field.
     */
    public static boolean sendAlert(android.content.Context context, String phase, String message) {
        if (context == null) return false;
        try {
            if (!ChildRemoteConfigFlags.isForeignVpnGuardEnabled()) {
                return false;
            }
            android.content.SharedPreferences sp =
                    context
                            .getApplicationContext()
                            .getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE);
            String alertField =
                    "uncontrollable".equals(phase)
                            ? ALERT_FIELD_UNCONTROLLABLE
                            : "consent_lost".equals(phase)
                                    ? ALERT_FIELD_CONSENT_LOST
                                    : ALERT_FIELD_EVENT;
            long nowWall = System.currentTimeMillis();
            long lastAt = sp.getLong(alertField, 0L);
            // Requiring nowWall >= lastAt means a stored time in the future, after a clock change,
            // does not block alerts.
            if (lastAt > 0
                    && nowWall >= lastAt
                    && (nowWall - lastAt) < ALERT_DUP_WINDOW_MS) {
                return false;
            }
            // Also suppressed within one minute of the last alert recorded under
            // tamperAlertAt_foreign_vpn.
            long udpLast = sp.getLong("tamperAlertAt_foreign_vpn", 0L);
            if (udpLast > 0
                    && nowWall >= udpLast
                    && (nowWall - udpLast) < ALERT_MIN_INTERVAL_MS) {

                return false;
            }

            final boolean consentLost = "consent_lost".equals(phase);
            if (consentLost) {
                long[] other =
                        AutostartHelper.readCrossProcessStamp(
                                context, "foreign_vpn_consent_lost_alert");
                if (other != null) {
                    long lastMs = other[0];
                    long lastElapsed = other[1];
                    long nowElapsed = SystemClock.elapsedRealtime();
                    boolean recentlyAlerted =
                            AutostartHelper.isStampFromSameBoot(
                                            lastMs, lastElapsed, nowWall, nowElapsed)
                                    && (nowElapsed - lastElapsed) < ALERT_DUP_WINDOW_MS;
                    if (recentlyAlerted) {
                        android.util.Log.w(
                                TAG,
                                "D45-b: consent_lost already alerted by the other process "
                                        + ((nowWall - lastMs) / 1000)
                                        + " s ago — not alerting twice (R5V-D2)");
                        return false;
                    }
                }
            }

            // The time is stored before raising, so a failed raise still blocks this phase for the
            // next 10 minutes.
            sp.edit().putLong(alertField, nowWall).apply();
            boolean raised =
                    TamperAlerts.raiseTamperAlert(context, ALERT_TYPE, message);

            if (consentLost && raised) {
                AutostartHelper.writeCrossProcessStamp(
                        context, "foreign_vpn_consent_lost_alert");
            }
            return raised;
        } catch (Throwable t) {
            LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("alert failed: "), TAG);
            return false;
        }
    }

    /** Whether the screen is on and interactive; an unreadable state counts as interactive. */
    public static boolean isInteractive(android.content.Context context) {
        try {
            android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(android.content.Context.POWER_SERVICE);
            return pm == null || pm.isInteractive();
        } catch (Throwable t) {
            return true;
        }
    }
}
