/*
 * Decides, before and after the user unlocks the device, whether the app in the foreground must be
 * covered or blocked, using a policy snapshot and an explicit block list read from
 * device-protected preferences into shared static fields. enforce is the entry point: posted onto
 * one dedicated handler thread, it waits for unlock, turns on the block-all VPN when internet is
 * paused, applies the screen-lock policy, reloads the snapshot and starts a BootGuardLoop when any
 * policy is in effect. checkForegroundApp judges one foreground sample, deferring to the main
 * service when a reporter is passed and otherwise deciding locally through blockReason and
 * launchBlockScreen. pullPolicy and fetchPolicyNode read policy nodes from the server. Most state
 * is static and read across threads, much of it volatile.
 */
package com.jalrenix.app.utils;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.jalrenix.app.activities.BlockedAppActivity;
import com.jalrenix.app.activities.FailureLoggingListener;
import com.jalrenix.app.services.ContentFilteringVpnService;
import com.jalrenix.app.services.MainForegroundService;
import com.jalrenix.app.services.MainServiceReporter;

import app.security.BootGuardLoop;
import policy.PolicyFetchResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BootEnforcer — shared enforcement core for the early-boot guard path. Policy is read from
 * device-protected storage so it can run before the user unlocks.
 */
public abstract class BootEnforcer {

    // ── Dedicated enforcer thread ──────────────────────────────────────────────────────
    public static HandlerThread enforcerThread;
    /**
     * Created lazily by getEnforcerHandler; enforce, its retries and the unlock polling are all
     * posted here, so they run one at a time on a single thread.
     */
    public static Handler       enforcerHandler;

    /** Set while the boot guard loop is running. */
    public static volatile boolean loopRunning;
    /**
     * Set from elapsedRealtime when enforce starts the loop; loopTicks is reset to zero at the
     * same moment.
     */
    public static long loopStartedAt;
    public static long loopTicks;

    /** Main service bridge, null until the main service is up. */
    public static volatile MainServiceReporter mainReporter;

    /** Last package that was blocked and when (elapsed realtime). */
    public static volatile String lastBlockedPackage = "";
    /**
     * launchBlockScreen stamps this with elapsedRealtime and checkForegroundApp with its caller's
     * now, so callers must pass that same clock for the 1.5 s, 3 s and 8 s windows to compare
     * correctly.
     */
    public static volatile long   lastBlockAt;
    /**
     * Compared with lastBlockAt: a block still counts as pending while this value is earlier than
     * lastBlockAt.
     */
    public static volatile long   lastBlockClearedAt;

    /** Per-foreground-package cache of the last enforcement verdict. */
    public static String lastForegroundPackage = "";
    /**
     * Time of the last main-service query; together with lastForegroundPackage it limits queries
     * to one per second for an unchanged package.
     */
    public static long   lastEnforceAt;
    /** 1 = blocked by the main service, 2 = resumed by the main service, 0 = passed. */
    public static int    lastEnforceResult;

    // ── Default input method cache (10 s) ──────────────────────────────────
    public static volatile String inputMethodId;
    /**
     * Elapsed realtime of the last read of the default input method; inputMethodId holds "" when
     * the setting is null, so non-null only means it was read.
     */
    public static volatile long   inputMethodCheckedAt;

    /** Policy snapshot mirrored into device-protected storage; null when none was written. */
    public static volatile GuardState bootSnapshot;
    /** Explicitly blocked packages from the persisted apps list; null when unavailable. */
    public static volatile HashSet<String> blockedPackages;
    /**
     * Elapsed realtime of the last reload; 0 means never loaded, which turns the 10 s throttle
     * off.
     */
    public static volatile long lastSnapshotLoadAt;

    public static Handler secondaryHandler;

    public static volatile long lastScreenOffAt;
    /**
     * Starts at Long.MAX_VALUE, a deadline no clock reading reaches until it is assigned.
     */
    public static volatile long guardExpiresAt = Long.MAX_VALUE;
    public static volatile long lastUnlockAt;
    /**
     * Elapsed-realtime deadline; isEnforcementActive keeps enforcement on until it passes even
     * after lockActive is cleared, but only while bootCompleted is false.
     */
    public static volatile long unlockGraceUntil;
    public static volatile long lastScreenOnAt;
    public static volatile boolean lockActive;
    public static volatile boolean bootCompleted;

    /** Policy nodes pulled when the caller passes none. */
    public static final String[] DEFAULT_POLICY_KEYS =
            {"focusModePolicy", "bedtimePolicy", "internetPaused", "screenLock"};

    /**
     * Takes the most recent foreground package from usage events and shows, keeps or dismisses the
     * level-1 boot cover; with a reporter the main service's verdict decides, without one the
     * local snapshot does.
     */
    public static void checkForegroundApp(Context ctx, MainServiceReporter reporter, long now) {
        String fg = null;
        try {
            UsageStatsManager usm = (UsageStatsManager)
                    ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm != null) {
                final long t = System.currentTimeMillis();
                // The window covers the last 10 s plus 1 s ahead of t, so an event stamped just
                // after t is still seen; the latest MOVE_TO_FOREGROUND wins, and >= lets a later
                // event with an equal timestamp replace an earlier one. Example: A at t-8000 and B
                // at t-2000 gives B.
                UsageEvents events = usm.queryEvents(t - 10_000, t + 1_000);
                UsageEvents.Event ev = new UsageEvents.Event();
                long last = 0;
                String latest = null;
                while (events.hasNextEvent()) {
                    events.getNextEvent(ev);
                    if (ev.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND
                            && ev.getTimeStamp() >= last) {
                        latest = ev.getPackageName();
                        last   = ev.getTimeStamp();
                    }
                }
                fg = latest;
            }
        } catch (Throwable ignored) {}

        // No foreground event in the window, or a failed usage query, leaves fg null; nothing
        // changes and the cover stays as it is.
        if (fg == null) {
            return;
        }

        boolean isSelf = fg.equals(ctx.getPackageName());
        // Our own app, and any package whose name contains "launcher" or "systemui", is never
        // judged here; those go to the else branch, which only manages the cover.
        if (!isSelf && !fg.contains("launcher") && !fg.contains("systemui")) {
            boolean blocked;
            if (reporter != null) {
                // ── Service alive — it owns the decision ──
                loadBootSnapshot(ctx, false);
                // Uses the local snapshot to cover at once, before the main service answers,
                // unless the cached verdict for this same package was a pass.
                boolean hasReason = blockReason(ctx, fg, "") != null;
                boolean cachedPassed = fg.equals(lastForegroundPackage) && lastEnforceResult == 0;
                if (hasReason && !cachedPassed) {
                    ActivationGuard.showBootCover(ctx, 1, fg, true);
                }
                // A package change forces a query; otherwise the cached verdict is reused for 1 s.
                // Example: same package at lastEnforceAt+400 reuses it, at +1000 queries again.
                if (!fg.equals(lastForegroundPackage) || now - lastEnforceAt >= 1000L) {
                    int verdict;
                    if (!fg.equals(ctx.getPackageName())) {
                        try {
                            MainForegroundService service = reporter.service;
                            // Block is checked before resume; any exception from the service
                            // counts as a pass (0).
                            if (service.shouldBlockPackage(fg, "")) {
                                verdict = 1;
                            } else if (service.shouldResumePackage(fg)) {
                                verdict = 2;
                            } else {
                                verdict = 0;
                            }
                        } catch (Throwable ignored) {
                            verdict = 0;
                        }
                    } else {
                        verdict = 0;
                    }
                    lastForegroundPackage = fg;
                    lastEnforceAt         = now;
                    lastEnforceResult     = verdict;
                    // The block stamp is refreshed only for a new package or after 3 s, so
                    // repeated verdicts keep the first time. Example: block at 1000, again at 2500
                    // leaves 1000; at 4500 it becomes 4500.
                    if (verdict != 0 && (!fg.equals(lastBlockedPackage) || now - lastBlockAt > 3000L)) {
                        lastBlockedPackage = fg;
                        lastBlockAt        = now;
                    }
                    if (verdict == 1) {
                        Log.w("BootEnforcer", "BOOT BLOCK (main service decision) ".concat(fg));
                    }
                    // The local snapshot had a reason but the service passed the package, so the
                    // cover raised earlier is removed.
                    if (verdict == 0 && hasReason) {
                        ActivationGuard.postOnBootHandler(1, "main service: " + fg + " not blocked");
                    }
                }
                // Read from the cache rather than the fresh verdict, so it is also right when the
                // query was skipped within the 1 s window.
                blocked = fg.equals(lastForegroundPackage) && lastEnforceResult != 0;
                if (blocked) {
                    ActivationGuard.showBootCover(ctx, 1, fg, true);
                }
            } else {
                // ── Boot fallback: block early, context-safe ──
                loadBootSnapshot(ctx, false);
                // Without the main service the local snapshot is the only authority, and a block
                // opens BlockedAppActivity directly.
                String reason = blockReason(ctx, fg, "");
                blocked = reason != null;
                if (blocked) {
                    launchBlockScreen(ctx, fg, reason, "loop");
                }
            }
            // A level-1 cover left over from an earlier block is kept only while our own app is in
            // front within 8 s of a block not yet cleared; otherwise it is dismissed. Example:
            // block at 10000, cleared 0, now 15000 keeps it; now 19000 dismisses it.
            if (!blocked && ActivationGuard.sBootCover != null && ActivationGuard.sBootCoverState == 1) {
                boolean self = fg.equals(ctx.getPackageName());
                long blockAt   = lastBlockAt;
                long clearedAt = lastBlockClearedAt;
                if (self && blockAt > 0L && clearedAt < blockAt && now - blockAt < 8000L) {
                    ActivationGuard.showBootCover(ctx, 1, lastBlockedPackage, true);
                } else {
                    ActivationGuard.postOnBootHandler(1, "foreground ".concat(fg));
                }
            }
        } else {
            // Launcher / system UI / our own app: keep the cover only right after a block.
            if (ActivationGuard.sBootCover != null && ActivationGuard.sBootCoverState == 1) {
                boolean self = fg.equals(ctx.getPackageName());
                long blockAt   = lastBlockAt;
                long clearedAt = lastBlockClearedAt;
                // Same 8 s rule; returning after the dismissal skips the re-show below.
                if (!(self && blockAt > 0L && clearedAt < blockAt && now - blockAt < 8000L)) {
                    ActivationGuard.postOnBootHandler(1, "foreground ".concat(fg));
                    return;
                }
            }
            // Re-shows the cover for the last blocked package rather than for fg, since fg here is
            // the launcher, system UI or our own app.
            if (ActivationGuard.sBootCover != null && ActivationGuard.sBootCoverState == 1) {
                ActivationGuard.showBootCover(ctx, 1, lastBlockedPackage, true);
            }
        }
    }

    // Which policy layer (if any) blocks `fg`: "focus" | "category" | "apps" | "limit", or null.
    public static String blockReason(Context ctx, String fg, String extra) {
        // Local copies, so a concurrent loadBootSnapshot cannot swap the snapshot or set halfway
        // through the checks.
        GuardState s = bootSnapshot;
        Set<String> explicit = blockedPackages;
        final long now = System.currentTimeMillis();
        // US locale keeps digits in the same form as overLimitDay regardless of device language;
        // the device time zone sets the day.
        final String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        // Starts exempt: missing settings, an allowed or exempt package, the active keyboard, or
        // any exception all mean no block.
        boolean exempt = true;
        if (!fg.equals(ctx.getPackageName()) && !fg.contains("systemui")
                && !fg.contains("launcher") && !"android".equals(fg)) {
            try {
                if (ctx.getApplicationContext() != null) {
                    PolicyRules settings = ParentalControlUtils.loadSettings(ctx);
                    if (settings != null && !ParentalControlUtils.isAllowed(settings, fg)
                            && !ParentalControlUtils.isExempt(settings, fg, extra, true)) {
                        long elapsed = SystemClock.elapsedRealtime();
                        // The input method setting is reread at most every 10 s.
                        if (inputMethodId == null || elapsed - inputMethodCheckedAt > 10000L) {
                            String ime = Settings.Secure.getString(ctx.getContentResolver(),
                                    Settings.Secure.DEFAULT_INPUT_METHOD);
                            inputMethodId = ime == null ? "" : ime;
                            inputMethodCheckedAt = elapsed;
                        }
                        // The active keyboard is never blocked.
                        if (!inputMethodId.startsWith(fg.concat("/"))) {
                            exempt = false;
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        if (!fg.isEmpty() && !exempt) {
            // The apps-list set wins when present; the snapshot's own blocked set is used only
            // when that set is null, and an empty set when there is neither.
            if (explicit == null) {
                if (s != null) {
                    explicit = s.blocked;
                } else {
                    explicit = Collections.emptySet();
                }
            }
            // Checks run in fixed order focus, category, apps, limit, and the first match is
            // returned. Focus applies while focusUntil is after now and matches focusAllowed with
            // dots replaced by underscores, so com.a.b must appear as com_a_b.
            if (s != null && s.focusUntil > now && !s.focusAllowed.contains(fg.replace('.', '_'))) {
                return "focus";
            }
            if (s != null && s.getSetting(fg) != null) {
                return "category";
            }
            if (explicit.contains(fg)) {
                return "apps";
            }
            // The over-limit list applies only on the day it was written for; from the next local
            // day it is ignored.
            if (s != null && day.equals(s.overLimitDay) && s.overLimit.contains(fg)) {
                return "limit";
            }
        }
        return null;
    }

    public static boolean isBootCompleted() {
        return bootCompleted;
    }

    /**
     * Does nothing for a null context or while enforcement is suppressed; otherwise enforce runs
     * later on the enforcer thread as attempt 0, and a failure to post is only logged.
     */
    public static void requestEnforce(Context ctx, String reason) {
        if (ctx == null) {
            return;
        }
        try {
            if (EnforcementGate.isEnforcementSuppressed(ctx)) {
                return;
            }
            getEnforcerHandler().post(() -> enforce(ctx, 0, reason));
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("enforce not posted: "), "BootEnforcer");
        }
    }

    /**
     * Applies every boot-time measure once per call; all failures are caught and logged, so
     * callers never see an exception.
     */
    public static void enforce(Context ctx, int attempt, String reason) {
        try {
            // The application context can be missing very early; retry shortly.
            if (ctx.getApplicationContext() == null && attempt < 100) {
                // Up to 100 retries 10 ms apart, about 1 s in all; after that ctx itself stands in
                // for the application context.
                getEnforcerHandler().postDelayed(() -> enforce(ctx, attempt + 1, reason), 10L);
                return;
            }
            Context appCtx = ctx.getApplicationContext();
            if (appCtx == null) {
                appCtx = ctx;
            }
            // Before the user unlocks, waitForUnlock polls and calls enforce again once unlocked,
            // so the steps below run only on an unlocked user.
            if (!isUserUnlocked(appCtx)) {
                Log.w("BootEnforcer", reason + ": user still locked \u2014 enforcing at the first unlocked instant");
                waitForUnlock(ctx, reason, SystemClock.elapsedRealtime());
                return;
            }
            // Parent devices and devices with no child id get no enforcement.
            if (ParentalControlUtils.readKidSafeBoolean(appCtx, "IS_PARENT", false)) {
                return;
            }
            String childId = ParentalControlUtils.resolveCurrentUid(appCtx);
            if (childId == null || childId.isEmpty()) {
                Log.w("BootEnforcer", reason + ": no signed-in child \u2014 nothing to enforce");
                return;
            }
            boolean paused = appCtx.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE)
                    .getBoolean("internetPaused", false);
            String vpnState = "-";
            if (paused) {
                // VpnService.prepare returns null when VPN consent is already granted; only then
                // is the block-all VPN started, otherwise the state is recorded as no-consent.
                if (VpnService.prepare(appCtx) == null) {
                    try {
                        Intent intent = new Intent(appCtx, ContentFilteringVpnService.class);
                        intent.setAction("com.jalrenix.app.services.BLOCK_ALL");
                        ContextCompat.startForegroundService(appCtx, intent);
                        vpnState = "block-all";
                    } catch (Throwable t) {
                        vpnState = "start-failed:" + t.getMessage();
                    }
                } else {
                    vpnState = "no-consent";
                }
            }
            boolean lockOn = ScreenLockPolicy.isEnabled(appCtx);
            if (lockOn) {
                ScreenLockPolicy.enforce(appCtx, reason);
            }
            // Forced reload, bypassing the 10 s throttle, so the decision below sees current
            // storage.
            loadBootSnapshot(appCtx, true);
            long now = System.currentTimeMillis();
            GuardState s = bootSnapshot;
            Set<String> explicit = blockedPackages;
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            // There is a policy when the explicit set is non-empty, or when the snapshot has
            // blocked packages (counted only without an explicit set, as in blockReason), an
            // active focus window, any blocked category, or an over-limit list for today.
            boolean hasPolicy = (explicit != null && !explicit.isEmpty())
                    || (s != null && ((explicit == null && !s.blocked.isEmpty())
                            || s.focusUntil > now
                            || !s.categories.isEmpty()
                            || (day.equals(s.overLimitDay) && !s.overLimit.isEmpty())));
            // loopRunning is set before posting, so a later enforce does not post a second loop
            // while it stays true.
            if (hasPolicy && !loopRunning) {
                loopRunning   = true;
                loopStartedAt = SystemClock.elapsedRealtime();
                loopTicks     = 0L;
                getEnforcerHandler().post(new BootGuardLoop(appCtx, 1));
            }
            GuardState current = bootSnapshot;
            // One diagnostic line summarising every decision made above.
            Log.w("BootEnforcer", reason + ": paused=" + paused + " vpn=" + vpnState
                    + " lock=" + lockOn
                    + " explicit=" + (blockedPackages == null ? "none" : (Object) blockedPackages.size())
                    + " snapshot=" + (current != null
                            ? "over" + current.overLimit.size() + "/focus" + (current.focusUntil > now)
                                    + "/cat" + current.categories.size()
                            : "none")
                    + " loop=" + loopRunning
                    + " mainReady=" + (mainReporter != null));
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder().append(reason).append(": enforce failed: "),
                    "BootEnforcer");
        }
    }

    /**
     * True only means the ID-token request was started; the nodes are fetched and applied later by
     * the success listener. False for a null context, an empty child id or no signed-in user.
     */
    public static boolean pullPolicy(Context ctx, String childId, String[] keys, MainServiceReporter reporter) {
        if (ctx != null && childId != null && !childId.isEmpty()) {
            if (keys == null || keys.length == 0) {
                // An empty or null key list falls back to DEFAULT_POLICY_KEYS.
                keys = DEFAULT_POLICY_KEYS;
            }
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser == null) {
                return false;
            }
            try {
                // false asks Firebase for the cached token, refreshed only when it has expired.
                currentUser.getIdToken(false)
                        .addOnSuccessListener(new com.google.firebase.remoteconfig.internal.rollouts.ChildSyncSuccessListener(
                                keys, childId, reporter, 5))
                        .addOnFailureListener(new FailureLoggingListener(15));
                return true;
            } catch (Throwable t) {
                androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("policy pull could not start: "),
                        "AuthoritativePolicyPull");
                return false;
            }
        }
        return false;
    }

    /**
     * Reads one policy node; the first flag says whether the read succeeded and the body is null
     * when the node is absent.
     */
    public static PolicyFetchResult fetchPolicyNode(String childId, String node, String token) {
        HttpURLConnection connection = null;
        boolean bodyRead = false;
        try {
            String url = BackendUrls.database() + "/users/childs/"
                    + childId + "/" + node + ".json?auth=" + token;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // Connect and read each wait at most 10 s, so a stalled server fails the pull instead
            // of hanging the thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int responseCode = connection.getResponseCode();
            // Any status other than 200 is a failure, so the caller leaves the current policy
            // unchanged.
            if (responseCode != 200) {
                Log.w("AuthoritativePolicyPull",
                        "policy pull " + node + " HTTP " + responseCode + " \u2014 not applied");
                return new PolicyFetchResult(false, null);
            }
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, which leaves a JSON body valid.
                    builder.append(line);
                }
            }
            String body = builder.toString().trim();
            bodyRead = true;
            // A missing node comes back as the text null, so that and an empty body both give
            // success with no body.
            if (!body.isEmpty() && !"null".equals(body)) {
                return new PolicyFetchResult(true, body);
            }
            return new PolicyFetchResult(true, null);
        } catch (Exception e) {
            Log.w("AuthoritativePolicyPull",
                    "policy pull " + node + " error \u2014 not applied: " + e.getMessage());
            return new PolicyFetchResult(false, null);
        } finally {
            // A connection whose body was read is left open for reuse.
            if (connection != null && !bodyRead) {
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Synchronized, so concurrent first callers create only one thread; it runs at display
     * priority to keep enforcement prompt.
     */
    public static synchronized Handler getEnforcerHandler() {
        if (enforcerHandler == null) {
            enforcerThread = new HandlerThread("js-boot-guard", Process.THREAD_PRIORITY_DISPLAY);
            enforcerThread.start();
            enforcerHandler = new Handler(enforcerThread.getLooper());
        }
        return enforcerHandler;
    }

    /** Reloads the device-protected policy snapshot and explicit block set (throttled to 10 s unless forced). */
    public static void loadBootSnapshot(Context ctx, boolean force) {
        // Skips a reload within 10 s of the last one unless forced. Example: last load at 5000,
        // now 12000 gives 7000 < 10000, so it returns.
        long elapsed = SystemClock.elapsedRealtime();
        if (!force && lastSnapshotLoadAt > 0L && elapsed - lastSnapshotLoadAt < 10000L) {
            return;
        }
        // Stamped before reading, so a failed read is throttled as well.
        lastSnapshotLoadAt = elapsed;

        HashSet<String> explicit = null;
        GuardState snapshot;
        if (ctx != null) {
            try {
                Context storage = ctx;
                // From API 24 the device-protected context is readable before the user unlocks;
                // otherwise the given context is used.
                if (Build.VERSION.SDK_INT >= 24) {
                    Context protectedCtx = ctx.createDeviceProtectedStorageContext();
                    if (protectedCtx != null) {
                        storage = protectedCtx;
                    }
                }
                SharedPreferences prefs = storage.getSharedPreferences("boot_policy_snapshot", Context.MODE_PRIVATE);
                // The presence of writtenAt marks a snapshot as written; without it the snapshot
                // is null.
                if (prefs.contains("writtenAt")) {
                    snapshot = new GuardState();
                    snapshot.writtenAt = prefs.getLong("writtenAt", 0L);
                    snapshot.blocked.addAll(prefs.getStringSet("blocked", Collections.emptySet()));
                    snapshot.overLimit.addAll(prefs.getStringSet("overLimit", Collections.emptySet()));
                    snapshot.overLimitDay = prefs.getString("overLimitDay", "");
                    snapshot.focusUntil = prefs.getLong("focusUntil", 0L);
                    snapshot.focusAllowed.addAll(prefs.getStringSet("focusAllowed", Collections.emptySet()));
                    snapshot.categories.addAll(prefs.getStringSet("category", Collections.emptySet()));
                } else {
                    snapshot = null;
                }
            } catch (Throwable ignored) {
                snapshot = null;
            }
        } else {
            snapshot = null;
        }
        // Replaced as a whole object, never edited in place, so readers holding the old reference
        // see a consistent snapshot.
        bootSnapshot = snapshot;

        String appsJson;
        if (ctx != null) {
            try {
                Context storage = ctx;
                if (Build.VERSION.SDK_INT >= 24) {
                    Context protectedCtx = ctx.createDeviceProtectedStorageContext();
                    if (protectedCtx != null) {
                        storage = protectedCtx;
                    }
                }
                appsJson = storage.getSharedPreferences("secure_enforce_prefs", Context.MODE_PRIVATE).getString("appsJson", null);
            } catch (Throwable ignored) {
                appsJson = null;
            }
        } else {
            appsJson = null;
        }
        // A missing or malformed apps list leaves the set null, which differs from an empty set:
        // null makes blockReason and enforce fall back to the snapshot's blocked set.
        if (appsJson != null && !appsJson.isEmpty()) {
            try {
                JSONArray array = new JSONArray(appsJson);
                HashSet<String> parsed = new HashSet<>();
                for (int idx = 0; idx < array.length(); idx++) {
                    JSONObject app = array.optJSONObject(idx);
                    if (app != null) {
                        String packageName = app.optString("packageName", "");
                        // Entries with no packageName, or not marked blocked, are skipped.
                        if (!packageName.isEmpty() && app.optBoolean("blocked", false)) {
                            parsed.add(packageName);
                        }
                    }
                }
                explicit = parsed;
            } catch (Throwable ignored) {}
        }
        blockedPackages = explicit;
    }

    public static boolean isLockActive() {
        return lockActive;
    }

    public static boolean isEnforcementActive() {
        long elapsed = SystemClock.elapsedRealtime();
        // True only before boot completion, while the lock is active or the unlock grace period
        // has not run out.
        return !bootCompleted && (lockActive || elapsed < unlockGraceUntil);
    }

    public static void launchBlockScreen(Context ctx, String fg, String reason, String source) {
        // The cover is shown on every call, but the activity is launched at most once per 1.5 s
        // for the same package.
        ActivationGuard.showBootCover(ctx, 1, fg, true);
        long now = SystemClock.elapsedRealtime();
        if (fg.equals(lastBlockedPackage) && now - lastBlockAt < 1500L) {
            return;
        }
        lastBlockedPackage = fg;
        lastBlockAt        = now;
        try {
            Intent i = new Intent(ctx, BlockedAppActivity.class);
            // NEW_TASK is required when starting an activity from a context that is not an
            // activity; SINGLE_TOP reuses a block screen already on top.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.putExtra("com.jalrenix.app.services.BLOCKED_APP_NAME_EXTRA", fg);
            i.putExtra("com.jalrenix.app.activities.BLOCKED_PACKAGE_EXTRA", fg);
            // Focus and time-limit flags come from the reason string; focus also passes the end
            // time, and category the matched category when one is found.
            i.putExtra("isFocusModeAction", "focus".equals(reason));
            i.putExtra("isTimeLimitAction", "limit".equals(reason));
            if ("focus".equals(reason) && bootSnapshot != null) {
                i.putExtra("focusModeEndTimeMillis", bootSnapshot.focusUntil);
            }
            if ("category".equals(reason) && bootSnapshot != null) {
                String cat = bootSnapshot.getSetting(fg);
                if (cat != null) {
                    i.putExtra("com.jalrenix.app.activities.BLOCKED_APP_CATEGORY_EXTRA", cat);
                }
            }
            ctx.startActivity(i);
            Log.w("BootEnforcer", "BOOT BLOCK (" + source + ") " + fg + " reason=" + reason);
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t,
                    androidx.activity.result.LogAndTextHelpers.builderOf("block screen launch failed for ", fg, ": "), "BootEnforcer");
        }
    }

    public static boolean isUserUnlocked(Context ctx) {
        // Below API 24 there is no locked-storage phase, so the user always counts as unlocked; an
        // error in the check also counts as unlocked.
        if (Build.VERSION.SDK_INT < 24) {
            return true;
        }
        boolean unlocked = true;
        try {
            UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
            if (um != null && !um.isUserUnlocked()) {
                unlocked = false;
            }
        } catch (Throwable ignored) {}
        return unlocked;
    }

    /** Polls until the user unlocks (fast for the first 2 min), giving up after 15 min. */
    public static void waitForUnlock(Context ctx, String reason, long startedAt) {
        // startedAt is kept across polls, so the wait is measured from the first call. Example:
        // after 30 s it polls every 100 ms, after 5 min every 1 s, and past 15 min it stops.
        long waited = SystemClock.elapsedRealtime() - startedAt;
        if (waited > 900000L) {
            Log.w("BootEnforcer", reason + ": still locked after " + waited
                    + " ms \u2014 left to the USER_UNLOCKED receivers");
            return;
        }
        getEnforcerHandler().postDelayed(() -> {
            if (isUserUnlocked(ctx)) {
                enforce(ctx, 0, reason);
            } else {
                waitForUnlock(ctx, reason, startedAt);
            }
        }, waited < 120000L ? 100L : 1000L);
    }
}
