/*
 * Static helpers for a child-device app: input checks and log-safe descriptions, a seeded avatar
 * image, a cached process name, a repeating snapshot writer and a policy snapshot kept in
 * device-protected storage, upload-baseline resets, and a background-health pass. In that pass,
 * runBackgroundHealthCheck gathers power, standby and heartbeat signals and picks one reason. It
 * then hands a fingerprint to publishBackgroundHealth, which skips unchanged states, and calls
 * rearmExemptionPrompts, which clears prompt flags at most once a day. The heartbeat methods share
 * the "com.jalrenix.app.cache" preferences with that pass, whose stall test reads the time
 * recordHeartbeatAck stores. The rest covers a Firebase child-record check raced against a 20 s
 * timeout, settings and permission probes, a two-reading region rule, flat JSON writing, token
 * decryption, and parsing of update configs and thresholds.
 */
package com.jalrenix.app.utils;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.accessibility.AccessibilityManager;

import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.activities.FailureLoggingListener;
import com.jalrenix.app.activities.NamedThreadFactory;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.services.BackgroundTask;
import com.jalrenix.app.services.ChildRecordFailureListener;
import com.jalrenix.app.services.MainServiceReporter;
import com.jalrenix.app.services.ChildRecordCheckTimeout;
import com.jalrenix.app.services.UninstallProtectionService;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import logging.LogJoiner;
import region.RegionState;
import transition.TransitionResult;

/**
 * Declared abstract and holding only static members, so callers use it through the class name.
 */
public abstract class AppHealthUtils {

    /**
     * Indexed by buildAvatarDrawable with a seeded Random, so changing the order or length of this
     * array changes the avatar of every existing seed. The first and sixteenth entries are the
     * same string, so that picture is drawn twice as often as the others.
     */
    public static final String[] avatarEmojis = {
            "\uD83E\uDD8A", "\uD83D\uDC3C", "\uD83D\uDC28", "\uD83E\uDD81", "\uD83D\uDC2F",
            "\uD83D\uDC35", "\uD83D\uDC27", "\uD83E\uDD89", "\uD83E\uDD96", "\uD83D\uDC19",
            "\uD83D\uDE80", "\uD83D\uDEF8", "\uD83E\uDD16", "\uD83D\uDC7B", "\uD83D\uDC7E",
            "\uD83E\uDD8A", "\uD83D\uDC36", "\uD83D\uDC31", "\uD83D\uDC3B", "\uD83E\uDD84"
    };

    /**
     * Colour resources drawn from the same seeded Random right after the emoji. Reordering this
     * array, like the one above, changes existing avatars.
     */
    public static final int[] avatarColors = {
            R.color.brand_blue, R.color.brand_green, R.color.brand_red_light
    };

    // First entry is the preferences file; a single null key means "clear the whole file"
    public static final String[][] baselinePrefKeys = {
            {"contacts_sync_state", "contacts_content_hash", "contacts_index_fp", "contacts_index_uid"},
            {"com.jalrenix.app.cache", "apps_inventory_hash"},
            {"install_sync_gate", null},
            {"location_upload_state", null},
            {"heartbeat_source_gate", null},
            {"blocked_count_batch", null},
            {"late_night_pending", null}
    };

    public static String describeEmail(String email) {
        if (email == null || email.trim().isEmpty()) return "<none>";
        return "<email, " + email.trim().length() + " chars>";
    }

    /**
     * Ids of 1 to 8 trimmed characters show only their length. Longer ids also show their last
     * four characters, so a 28-character id gives "<uid, 28 chars, …" followed by its final four
     * characters and ">".
     */
    public static String describeUid(String uid) {
        if (uid == null || uid.trim().isEmpty()) return "<none>";
        String u = uid.trim();
        if (u.length() <= 8) return "<uid, " + u.length() + " chars>";
        return "<uid, " + u.length() + " chars, …" + u.substring(u.length() - 4) + ">";
    }

    /**
     * Trims before matching Android's EMAIL_ADDRESS pattern, so surrounding spaces are accepted.
     * Null or blank input gives false without reaching the matcher.
     */
    public static boolean isValidEmail(String email) {
        return email != null && !email.trim().isEmpty()
                && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Expects a non-null argument. Only the length matters: any string of six or more characters
     * passes, since the length test already excludes the empty string.
     */
    public static boolean isValidPassword(String password) {
        return !password.equals("") && password.length() >= 6;
    }

    /**
     * Returns null when either part is blank; otherwise both parts are trimmed. For example, ("
     * com.x ", "Maps") gives "app_icons/com.x/Maps.webp". The label is inserted as it stands, so a
     * '/' inside it adds a path level.
     */
    public static String buildAppIconPath(String packageName, String appLabel) {
        if (packageName == null || packageName.trim().isEmpty()) return null;
        if (appLabel == null || appLabel.trim().isEmpty()) return null;
        return "app_icons/" + packageName.trim() + "/" + appLabel.trim() + ".webp";
    }

    /**
     * The same seed always gives the same picture, because Random is seeded with seed.hashCode().
     * Null is treated as the empty string, so every null seed shares one fixed avatar.
     */
    public static BitmapDrawable buildAvatarDrawable(Context ctx, int sizePx, String seed) {
        if (seed == null) seed = "";
        Random rng = new Random(seed.hashCode());

        // The emoji is drawn from the generator first and the colour second; swapping these two
        // lines would change every seed's avatar.
        String  emoji = avatarEmojis[rng.nextInt(avatarEmojis.length)];
        int     color = avatarColors[rng.nextInt(avatarColors.length)];

        // sizePx must be positive, since Bitmap.createBitmap rejects a zero or negative width or
        // height.
        Bitmap  bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas  canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(ctx, color));
        paint.setStyle(Paint.Style.FILL);
        // The circle's radius is half the side, so it touches all four edges. The corners stay
        // transparent because a new ARGB_8888 bitmap starts fully transparent.
        canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, paint);

        paint.setTypeface(Typeface.DEFAULT);
        // Glyph height is 55% of the side; at 96 px the text size is 52.8 px.
        paint.setTextSize(sizePx * 0.55f);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect   bounds   = new Rect();
        paint.getTextBounds(emoji, 0, emoji.length(), bounds);
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the glyph box is centred. For example, with ascent −50 and descent
        // 14 at 96 px: 48 − (−36 / 2) = 66.
        float  yCenter  = sizePx / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(emoji, sizePx / 2f, yCenter, paint);

        // Passing the resources lets the drawable take the device's screen density.
        return new BitmapDrawable(ctx.getResources(), bitmap);
    }

    /**
     * Cache filled by currentProcessName. It is volatile so a value set on one thread is seen by
     * the others; two racing first calls simply compute the same name twice.
     */
    public static volatile String processName;
    /**
     * The single executor owned by startSnapshotWriter and stopSnapshotWriter, which are
     * synchronized on the class so a start and a stop cannot interleave.
     */
    public static ScheduledExecutorService snapshotWriter;

    /**
     * Prefers Application.getProcessName on API 28+ and falls back to /proc/self/cmdline. Only a
     * non-empty result is cached, so a failed lookup returns null and is tried again on the next
     * call.
     */
    public static String currentProcessName() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value.
        String cached = processName;
        if (cached != null) return cached;
        String name = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                name = Application.getProcessName();
            }
        } catch (Throwable ignored) {}
        if (name == null || name.isEmpty()) {
            // cmdline holds the process name followed by a NUL byte; reading up to the first NUL
            // gives, for example, "pkg:vpn" for a secondary process.
            try (FileInputStream fis = new FileInputStream("/proc/self/cmdline")) {
                // A name longer than 256 bytes is cut at 256.
                byte[] buf = new byte[256];
                // read returns −1 on an empty file. The loop test end < n then fails at once, end
                // stays 0 and no name is set.
                int n = fis.read(buf);
                int end = 0;
                while (end < n && buf[end] != 0) end++;
                if (end > 0) name = new String(buf, 0, end, "UTF-8");
            } catch (Throwable ignored) {}
        }
        // Only a usable name is cached, so a miss does not pin null for the life of the process.
        if (name != null && !name.isEmpty()) processName = name;
        return name;
    }

    /**
     * Restarts rather than adds: any earlier executor is shut down first, so one writer is running
     * at a time. The task runs at once and then 5 s after each run finishes; because the delay is
     * fixed, a slow run does not cause runs to pile up. Startup errors are logged rather than
     * thrown.
     */
    public static synchronized void startSnapshotWriter(Context ctx,
                                                        MainServiceReporter reporter) {
        stopSnapshotWriter();
        if (ctx == null) return;
        // The application context is used so the long-lived task does not keep an Activity alive.
        Context app = ctx.getApplicationContext() != null
                ? ctx.getApplicationContext() : ctx;
        try {
            snapshotWriter = Executors.newSingleThreadScheduledExecutor(
                    new NamedThreadFactory(3));
            snapshotWriter.scheduleWithFixedDelay(
                    new BackgroundTask(4, reporter, app),
                    0L, 5000L, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            Log.w("BootPolicySnapshot", "writer not started: " + t.getMessage());
        }
    }

    /**
     * shutdownNow interrupts a pass in progress. The field is cleared so the next start creates a
     * fresh executor.
     */
    public static synchronized void stopSnapshotWriter() {
        if (snapshotWriter != null) {
            try { snapshotWriter.shutdownNow(); } catch (Throwable ignored) {}
            snapshotWriter = null;
        }
    }

    /**
     * On API 24+ the snapshot goes to device-protected storage, which can be read before the user
     * first unlocks after a boot. Otherwise normal storage is used. snapshot must be non-null; a
     * null one throws inside the try and is only logged.
     */
    public static void writeBootPolicySnapshot(Context ctx, GuardState snapshot) {
        if (ctx == null) return;
        try {
            Context store = ctx;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Context dp = ctx.createDeviceProtectedStorageContext();
                if (dp != null) store = dp;
            }

            SharedPreferences sp = store.getSharedPreferences("boot_policy_snapshot", Context.MODE_PRIVATE);
            String sig = snapshot.serialize();
            // An unchanged serialized form ends the call before writtenAt is stamped, so writtenAt
            // only moves when the content actually changes.
            if (sig.equals(sp.getString("sig", null))) return;
            snapshot.writtenAt = System.currentTimeMillis();
            sp.edit()
                    .putString("sig", sig)
                    .putLong("writtenAt", snapshot.writtenAt)
                    .putStringSet("blocked", new HashSet<>(snapshot.blocked))
                    .putStringSet("overLimit", new HashSet<>(snapshot.overLimit))
                    .putString("overLimitDay", snapshot.overLimitDay != null ? snapshot.overLimitDay : "")
                    .putLong("focusUntil", snapshot.focusUntil)
                    .putStringSet("focusAllowed", new HashSet<>(snapshot.focusAllowed))
                    .putStringSet("category", new HashSet<>(snapshot.categories))
                    .apply();

            Log.w("BootPolicySnapshot", "snapshot written: blocked=" + snapshot.blocked.size()
                    + " overLimit=" + snapshot.overLimit.size()
                    + " focusUntil=" + snapshot.focusUntil
                    + " category=" + snapshot.categories.size());
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("snapshot write failed: "), "BootPolicySnapshot");
        }
    }

    public static void clearUploadBaselines(Context ctx) {
        if (ctx == null) return;
        // Each group is wrapped in its own try, so a failure on one preferences file still lets
        // the rest be cleared.
        Context app = ctx.getApplicationContext();
        String[][] groups = baselinePrefKeys;
        for (String[] g : groups) {
            try {
                SharedPreferences.Editor ed = app.getSharedPreferences(g[0], Context.MODE_PRIVATE).edit();
                // Only a group of exactly two entries whose second entry is null clears the whole
                // file; every other group removes just its listed keys. For example,
                // {"com.jalrenix.app.cache", "apps_inventory_hash"} removes one key and keeps the
                // heartbeat times stored in that file.
                if (g.length == 2 && g[1] == null) {
                    ed.clear();
                } else {
                    for (int i = 1; i < g.length; i++) ed.remove(g[i]);
                }
                ed.apply();
            } catch (Exception e) {
                Log.w("UploadBaselines", "could not clear " + g[0] + ": " + e.getMessage());
            }
        }
    }

    /**
     * Gathers six signals, picks the first matching problem as the reason, publishes any change,
     * fills in a missing degraded reason, and then may re-arm the exemption prompts. Each probe
     * falls back to a healthy default when its API is missing or throws, so an unsupported check
     * never produces a reason.
     */
    public static void runBackgroundHealthCheck(Context ctx, String childId) {
        if (ctx == null) return;
        try {
            ctx = ctx.getApplicationContext();
            long now = System.currentTimeMillis();

            // Starts as exempt, so API levels below 23 and a missing PowerManager both count as
            // exempt.
            boolean batteryExempt = true;
            if (Build.VERSION.SDK_INT >= 23) {
                try {
                    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    batteryExempt = pm == null
                            || pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
                } catch (Throwable ignored) {}
            }

            boolean bgRestricted = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                    bgRestricted = am != null && am.isBackgroundRestricted();
                } catch (Throwable ignored) {}
            }

            boolean frozen = AutostartHelper.isProcessFrozen();

            // −1 means the bucket is unknown; the standby test below skips it.
            int standbyBucket = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
                    if (usm != null) {
                        standbyBucket = usm.getAppStandbyBucket();
                    }
                } catch (Throwable ignored) {}
            }

            boolean autoRevokeExempt = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    autoRevokeExempt = ctx.getPackageManager().isAutoRevokeWhitelisted();
                } catch (Throwable ignored) {}
            }

            SharedPreferences sp = ctx.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE);
            // 0 means no heartbeat has been acknowledged yet, and the stall test does not count
            // that as stalled.
            long lastBeat = sp.getLong("lastHeartbeatWrittenAt", 0L);
            // Stalled when no heartbeat was written for two hours
            boolean heartbeatStalled = lastBeat > 0
                    && now - lastBeat >= 7_200_000L;

            // Only the first match in this order is kept; for example, a process that is both
            // frozen and background-restricted reports PROCESS_FROZEN.
            String reason;
            if (heartbeatStalled) {
                reason = "HEARTBEAT_STALLED";
            } else if (frozen) {
                reason = "PROCESS_FROZEN";
            } else if (bgRestricted) {
                reason = "BACKGROUND_RESTRICTED";
            } else if (!batteryExempt) {
                reason = "BATTERY_EXEMPTION_LOST";
            } else if (standbyBucket != -1 && standbyBucket >= UsageStatsManager.STANDBY_BUCKET_RARE) {
                reason = "APP_STANDBY_RESTRICTED";
            } else if (!autoRevokeExempt) {
                reason = "PERMISSIONS_AT_RISK";
            } else {
                // An empty reason means healthy; later steps test for that with isEmpty().
                reason = "";
            }

            // The fingerprint combines all six signals, so a change in any one of them makes
            // publishBackgroundHealth write again.
            String fingerprint = AutostartHelper.buildStatusCode(
                    batteryExempt, bgRestricted, frozen, standbyBucket,
                    autoRevokeExempt, heartbeatStalled);
            publishBackgroundHealth(ctx, childId, sp, fingerprint, reason,
                    batteryExempt, bgRestricted, frozen, standbyBucket,
                    autoRevokeExempt, heartbeatStalled, now);

            try {
                // Runs even when the publish step returned early because the fingerprint had not
                // changed, so a reason that was cleared elsewhere is set again on the next pass. A
                // reason that is already stored is left as it is.
                if (!reason.isEmpty() && childId != null && !childId.isEmpty()
                        && AutostartHelper.getDegradedReason(ctx).isEmpty()) {
                    AutostartHelper.setDegraded(ctx, childId, reason);
                }
            } catch (Throwable ignored) {}

            // Called on every pass; the method itself decides whether the reason is urgent and
            // applies the daily limit.
            rearmExemptionPrompts(ctx, sp, reason, now);
        } catch (Throwable t) {
            // The whole pass is wrapped, so any failure is logged and not thrown to the caller.
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("background health pass failed: "),
                    "BackgroundHealthGuard");
        }
    }

    /**
     * Returns early when the fingerprint equals the stored one. Otherwise it stores and logs the
     * new fingerprint and, when a child id is given, writes the signal fields and sets or clears
     * the degraded reason.
     */
    public static void publishBackgroundHealth(Context ctx, String childId,
                                               SharedPreferences sp, String fingerprint,
                                               String reason, boolean batteryExempt,
                                               boolean bgRestricted, boolean frozen,
                                               int standbyBucket, boolean autoRevokeExempt,
                                               boolean heartbeatStalled, long now) {
        String stored = null;
        try {
            stored = sp.getString("bgHealthFingerprint", null);
        } catch (Throwable ignored) {}
        if (fingerprint.equals(stored)) return;
        // The fingerprint is stored before the remote writes, so if those writes fail, the same
        // state is not sent again until some signal changes.
        try { sp.edit().putString("bgHealthFingerprint", fingerprint).apply(); }
        catch (Throwable ignored) {}

        LogJoiner.log(new StringBuilder("background execution health changed: ").append(fingerprint),
                reason.isEmpty() ? " (healthy)" : " → " + reason, "BackgroundHealthGuard");

        // Without a child id, only the local fingerprint and the log line are updated.
        if (childId == null || childId.isEmpty()) return;
        try {
            HashMap<String, Object> m = new HashMap<>();
            m.put("bgBatteryExempt", batteryExempt);
            m.put("bgBackgroundRestricted", bgRestricted);
            m.put("bgProcessFrozen", frozen);
            m.put("bgStandbyBucket", standbyBucket);
            m.put("bgAutoRevokeExempt", autoRevokeExempt);
            m.put("bgHeartbeatStalled", heartbeatStalled);
            m.put("bgCheckedAt", now);
            // Every field name starts with "bg", and bgCheckedAt records the time of this pass.
            AutostartHelper.markHealthFields(childId, m);
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("health field write failed: "),
                    "BackgroundHealthGuard");
        }

        try {
            if (!reason.isEmpty()) {
                AutostartHelper.setDegraded(ctx, childId, reason);
            } else {
                // Clears only the six reasons this guard sets, so a degraded reason written by
                // other code survives a healthy pass.
                String cur = AutostartHelper.getDegradedReason(ctx);
                boolean isOurs = cur != null && !cur.isEmpty() &&
                        ("HEARTBEAT_STALLED".equals(cur) || "PROCESS_FROZEN".equals(cur)
                                || "BACKGROUND_RESTRICTED".equals(cur) || "BATTERY_EXEMPTION_LOST".equals(cur)
                                || "APP_STANDBY_RESTRICTED".equals(cur) || "PERMISSIONS_AT_RISK".equals(cur));
                if (isOurs) AutostartHelper.setDegraded(ctx, childId, "");
            }
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("degraded reason update failed: "),
                    "BackgroundHealthGuard");
        }
    }

    /**
     * Only four reasons count as urgent; a stalled heartbeat or a restrictive standby bucket never
     * re-arms the prompts.
     */
    public static void rearmExemptionPrompts(Context ctx, SharedPreferences sp,
                                             String reason, long now) {
        boolean urgent = "PROCESS_FROZEN".equals(reason) || "BACKGROUND_RESTRICTED".equals(reason)
                || "BATTERY_EXEMPTION_LOST".equals(reason) || "PERMISSIONS_AT_RISK".equals(reason);
        if (!urgent) return;

        long last = 0L;
        try { last = sp.getLong("bgHealthRemedyAt", 0L); } catch (Throwable ignored) {}
        // Re-arm at most once a day
        if (last > 0L) {
            long elapsed = now - last;
            // A negative gap, for example after the clock was moved back, also waits. A remedy at
            // 10:00 followed by a pass at 09:00 the next day (23 h later) returns here.
            if (elapsed < 0L || elapsed < 86_400_000L) {
                long m = (now - last) / 60_000L;
                return;
            }
        }
        // The time is stored before the flags are cleared, so a failure below still counts as
        // today's attempt.
        try { sp.edit().putLong("bgHealthRemedyAt", now).apply(); } catch (Throwable ignored) {}

        try {
            SharedPreferences.Editor ed = ctx.getSharedPreferences("com.jalrenix.app.prefs", Context.MODE_PRIVATE).edit();
            ed.remove("battery_optimization_asked");
            ed.remove("oem_autostart_service_prompted");
            long install = 0L;
            // The flag keys are tied to the package's last-update time. If the lookup fails,
            // install stays 0 and the keys ending in "_v0" are removed instead.
            try { install = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime; } catch (Throwable ignored) {}
            ed.remove("oem_freeze_exemption_prompted_v" + install);
            ed.remove("oem_autorevoke_exemption_prompted_v" + install);
            ed.apply();
            Log.w("BackgroundHealthGuard", "re-armed the exemption prompts after detecting " + reason
                    + " — they will be re-requested on the next service start");
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("could not re-arm exemption prompts: "),
                    "BackgroundHealthGuard");
        }
    }

    /**
     * Keeps the earliest time a heartbeat went unacknowledged. Once the marker is set, later calls
     * change nothing until recordHeartbeatAck resets it to 0; a mark at 1000 followed by a call at
     * 5000 stays 1000.
     */
    public static void markHeartbeatUnacked(long now, Context ctx) {
        if (ctx == null) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE);
            if (sp.getLong("heartbeatUnackedSinceAt", 0L) > 0L) return;
            sp.edit().putLong("heartbeatUnackedSinceAt", now).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * A single edit stores the acknowledgement time that the stall check reads and clears the
     * unacknowledged marker.
     */
    public static void recordHeartbeatAck(long at, Context ctx) {
        if (ctx == null) return;
        try {
            ctx.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE).edit()
                    .putLong("lastHeartbeatWrittenAt", at)
                    .putLong("heartbeatUnackedSinceAt", 0L)
                    .apply();
        } catch (Throwable ignored) {}
    }

    /**
     * 0 means either no heartbeat is pending or the preferences could not be read.
     */
    public static long getUnackedHeartbeatSince(Context ctx) {
        if (ctx == null) return 0L;
        try {
            return ctx.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE)
                    .getLong("heartbeatUnackedSinceAt", 0L);
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * Runs three paths at once: an SDK single read of users/childs/<id>/email, a REST check
     * started once an ID token is available, and a 20 s timeout on the main thread. All of them
     * share the settled flag and the SettleOnceGate built over it, and the single-element arrays
     * let these objects share mutable results.
     */
    public static void verifyChildRecord(String childId, ChildRecordCallback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        AtomicBoolean settled = new AtomicBoolean(false);
        // The holder arrays are filled after the gate is built, so the gate can reach the listener
        // and the timeout that are created later.
        ValueEventListener[] holder = new ValueEventListener[1];
        Runnable[] timeoutHolder = new Runnable[1];

        // timedOut, restValue, restComputed and restError are passed to several collaborators,
        // which read and write them as shared flags.
        boolean[] timedOut = {false};
        boolean[] restValue = {false};
        boolean[] restComputed = {false};
        String[] restError = {null};

        Query query = FirebaseDatabase.getInstance().getReference("users")
                .child("childs")
                .child(childId)
                .child("email");

        com.google.firebase.remoteconfig.internal.SettleOnceGate settle = new com.google.firebase.remoteconfig.internal.SettleOnceGate(
                settled, mainHandler, timeoutHolder, holder, query);

        timeoutHolder[0] = new ChildRecordCheckTimeout(timedOut,
                childId, settle, callback, 20000L, 2);
        // Uses the same 20000 ms value that ChildRecordCheckTimeout is given.
        mainHandler.postDelayed(timeoutHolder[0], 20000L);

        holder[0] = new ChildRecordListener(mainHandler, childId, settle,
                callback, timedOut, restValue, restComputed, restError);
        query.addListenerForSingleValueEvent(holder[0]);

        ChildVerifyTask restCheck = new ChildVerifyTask(restValue, timedOut, settle,
                callback, restComputed, restError);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        // With no signed-in user, the REST task is posted directly instead of waiting for a token,
        // as the log line states.
        if (user == null) {
            android.util.Log.w("ChildRecordVerifier", "REST: no signed-in user, SDK only");
            mainHandler.post(restCheck);
        } else {
            // getIdToken(false) returns a cached token unless it has expired. Success and failure
            // are both handled by listeners that are given the main handler and the REST task.
            user.getIdToken(false)
                    .addOnSuccessListener(new TokenSuccessListener(mainHandler,
                            restCheck, childId, settle, callback))
                    .addOnFailureListener(new ChildRecordFailureListener(2, mainHandler, restCheck));
        }
    }

    /**
     * Tries the new-password screen first and then general security settings. Null means neither
     * screen resolves, and the caller must handle that.
     */
    public static Intent resolveLockScreenSettingsIntent(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Intent newPassword = new Intent("android.app.action.SET_NEW_PASSWORD");
        if (newPassword.resolveActivity(pm) != null) return newPassword;
        Intent security = new Intent("android.settings.SECURITY_SETTINGS");
        if (security.resolveActivity(pm) != null) return security;
        return null;
    }

    /**
     * Returns true when AppOpsManager is missing or any error occurs. MODE_DEFAULT falls back to
     * whether PACKAGE_USAGE_STATS is granted, and any other mode counts only when it is
     * MODE_ALLOWED.
     */
    public static boolean hasUsageStatsAccess(Context ctx) {
        try {
            AppOpsManager appOps = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            if (appOps == null) return true;
            int mode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29+ goes through a helper; older versions use checkOpNoThrow with the op
                // string.
                mode = androidx.appcompat.widget.NewerPlatformApiCalls.checkUsageStatsOp(appOps,
                        android.os.Process.myUid(), ctx.getPackageName());
            } else {
                mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), ctx.getPackageName());
            }
            if (mode == AppOpsManager.MODE_DEFAULT) {
                return ctx.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
                        == PackageManager.PERMISSION_GRANTED;
            }
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * True only means the token request was started, not that the heartbeat was written; the write
     * and onDone are handled in ChildSyncSuccessListener. payload must be non-null.
     */
    public static boolean sendAuthoritativeHeartbeat(android.content.Context ctx, String uid,
            HashMap payload, Runnable onDone) {
        if (ctx == null || uid == null || uid.isEmpty() || payload.isEmpty()) return false;
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return false;
        try {
            user.getIdToken(false)
                    .addOnSuccessListener(new com.google.firebase.remoteconfig.internal.rollouts.ChildSyncSuccessListener(uid, payload,
                            onDone, 4))
                    .addOnFailureListener(new FailureLoggingListener(14));
            return true;
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("authoritative heartbeat could not start: "),
                    "AuthoritativeHeartbeat");
            return false;
        }
    }

    /**
     * On API 23+, a network counts as connected when the active network has a Wi-Fi, cellular or
     * Ethernet transport; other transports on their own give false. Whether the network actually
     * reaches the internet is not checked.
     */
    public static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) return false;
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } else {
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    }

    /**
     * The status is trimmed and compared without regard to case; " Approved " gives "approved",
     * while null or any other value gives "pending".
     */
    public static String normalizeApprovalStatus(String status) {
        if (status == null) return "pending";
        String s = status.trim();
        if ("approved".equalsIgnoreCase(s)) return "approved";
        if ("denied".equalsIgnoreCase(s)) return "denied";
        return "pending";
    }

    /**
     * Returns false when the app's accessibility service is off, so "missing" means that service
     * is on but UninstallProtectionService is not in the enabled list. Both the short ".services"
     * form and the full class-name form of the component id are accepted.
     */
    public static boolean isUninstallProtectionMissing(Context context) {
        if (!AccessibilityHelper.isAccessibilityServiceEnabled(context)) return false;
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null) {
            // −1 sets every feedback-type bit, so all enabled services are listed.
            for (AccessibilityServiceInfo service : am.getEnabledAccessibilityServiceList(-1)) {
                String id = service.getId();
                if (id.contains(context.getPackageName() + "/.services.UninstallProtectionService") ||
                        id.contains(context.getPackageName() + "/com.jalrenix.app.services.UninstallProtectionService")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks the enabled-services list first and then the secure setting. The setting is a
     * colon-separated list such as "pkgA/com.x.A:pkgB/com.y.B"; only the full canonical class-name
     * form is compared there, without regard to case.
     */
    public static boolean isUninstallProtectionEnabled(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null) {
            for (AccessibilityServiceInfo service : am.getEnabledAccessibilityServiceList(-1)) {
                String id = service.getId();
                if (id.contains(context.getPackageName() + "/.services.UninstallProtectionService") ||
                        id.contains(context.getPackageName() + "/com.jalrenix.app.services.UninstallProtectionService")) {
                    return true;
                }
            }
        }
        String expectedComponent = context.getPackageName() + "/" +
                UninstallProtectionService.class.getCanonicalName();
        // If the setting is missing, the value stays 0 and is treated as disabled.
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException ignored) {
        }
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                for (String component : settingValue.split(":")) {
                    if (component.equalsIgnoreCase(expectedComponent)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Either the GPS provider or the network provider is enough. The LocationManager is used
     * without a null check.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(
                        LocationManager.NETWORK_PROVIDER);
    }

    /**
     * On API 23+, isDeviceSecure also counts a locked SIM, while older versions use
     * isKeyguardSecure. Any error gives false.
     */
    public static boolean isDeviceSecure(Context context) {
        try {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (km == null) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return km.isDeviceSecure();
            }
            return km.isKeyguardSecure();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses isMock on API 31+ and isFromMockProvider on older versions. Null input or an error
     * gives false.
     */
    public static boolean isMockLocation(Location location) {
        if (location == null) return false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return location.isMock();
            }
            return location.isFromMockProvider();
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * A pure decision: every platform value arrives as a parameter, so it can run without an event
     * object. It is true only for a touch with blocking enabled and no cooldown, on API 31+, in a
     * systemui package, in the shade, and not on a volume slider or picker.
     */
    public static boolean isStatusBarShadeTouch(boolean blockingEnabled, boolean onCooldown,
                                          String packageName, boolean isTouchType,
                                          boolean isWindowChange, String className,
                                          String windowTitle,
                                          boolean isVolumeSlider, boolean isAndroidPicker,
                                          int sdkInt) {
        if (!blockingEnabled || onCooldown || !isTouchType || isWindowChange) return false;
        if (sdkInt < Build.VERSION_CODES.S) return false;
        // packageName must be non-null; className and windowTitle may be null.
        if (!packageName.toLowerCase(Locale.ROOT).contains("systemui")) return false;

        // Lower-casing with Locale.ROOT keeps the matching independent of the device language. For
        // example, the window title "NotificationShade" becomes "notificationshade" and matches.
        boolean inShade = (className != null && className.toLowerCase(Locale.ROOT).contains("systemui")) ||
                        (windowTitle != null && !windowTitle.isEmpty() && (
                                windowTitle.toLowerCase(Locale.ROOT).contains("notificationshade") ||
                                        windowTitle.toLowerCase(Locale.ROOT).contains("notificationpanel") ||
                                        windowTitle.toLowerCase(Locale.ROOT).contains("quicksettings") ||
                                        windowTitle.toLowerCase(Locale.ROOT).contains("statusbar") ||
                                        windowTitle.toLowerCase(Locale.ROOT).contains("controlcenter") ||
                                        windowTitle.toLowerCase(Locale.ROOT).contains("notifpanel") ||
                                        windowTitle.toLowerCase(Locale.ROOT).contains("miuistatusbar")));
        if (!inShade) return false;

        if (isVolumeSlider || isAndroidPicker) return false;

        return true;
    }

    /**
     * True only in the process named exactly "<package>:vpn"; a null process name gives false.
     */
    public static boolean isVpnProcess(Context context) {
        if (context == null) return false;
        String processName = currentProcessName();
        String packageName = context.getPackageName();
        return processName != null && packageName != null
                && processName.equals(packageName.concat(":vpn"));
    }

    /**
     * "all" admits everyone, and "test" admits only hashes in testDevices. Any other stage,
     * including null, admits no one.
     */
    public static boolean isEligibleForStage(AppPolicy policy, String hash) {
        String stage = policy.stage;
        if ("all".equals(stage)) return true;
        if ("test".equals(stage)) {
            return hash != null && policy.testDevices.contains(hash);
        }
        return false;
    }

    /**
     * Readings at or within the action radius are inside; readings up to 50 m beyond it keep the
     * confirmed state; anything farther is outside. A change needs two matching readings in a row.
     * With radius 100 and inside confirmed: 130 m stays inside, 160 m records one pending
     * "outside" vote, and a next reading of 170 m gives "exited".
     */
    public static TransitionResult evaluateRegionState(RegionState state, double distance, double action) {
        Boolean confirmed = state.confirmedInside;
        //Assume user not in region radius
        boolean inside = false;

        // Check inside region
        if (distance <= action) {
            inside = true;
        } else {
            // Within the 50 m exit margin the confirmed state is kept
            if (distance > action + 50.0) {
                inside = false;
            } else if (confirmed == null) {
                // With no confirmed state yet, a reading in the margin counts as outside.
                inside = false;
            } else {
                inside = confirmed;
            }
        }

        // The pending fields are not copied into the new state, so a reading that matches the
        // confirmed state discards any pending vote.
        RegionState newState = new RegionState();
        if (confirmed == null) {
            // First reading: take it as the confirmed state
            newState.confirmedInside = inside;
            // The third argument marks the first reading, which sets the state without reporting a
            // transition.
            return new TransitionResult(newState, null, true);
        } else {
            newState.confirmedInside = confirmed;
        }

        if (inside == confirmed) {
            // No change
            return new TransitionResult(newState, null, false);
        }

        // A repeat of the pending reading adds a vote
        int votes = 1;
        Boolean pending = state.pendingInside;
        // Compares the boxed pending value with the primitive reading by unboxing; the null check
        // above keeps unboxing from failing.
        if (pending != null && pending == inside) {
            votes = state.pendingCount + 1;
        }

        // A transition needs two matching readings in a row
        if (votes >= 2) {
            newState.confirmedInside = inside;
            String transition = inside ? "entered" : "exited";
            return new TransitionResult(newState, transition, false);
        } else {
            // Remember the pending reading
            newState.pendingInside = inside;
            newState.pendingCount = votes;
            return new TransitionResult(newState, null, false);
        }
    }

    /**
     * Lowercase, two characters per byte. b >> 4 keeps the sign bits, but & 0xf leaves only the
     * high nibble; (byte) 0xA5 gives "a5".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit(b >> 4 & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    // Flat JSON object; null values are skipped, booleans and numbers are written unquoted
    public static String toJson(Map map) {
        // Keys are cast to String, so a map with other key types throws ClassCastException. Values
        // that are neither Boolean nor Number, including nested maps, are written as their
        // toString inside quotes. For example, {a=1, b=x, c=null} gives {"a":1,"b":"x"}, in the
        // map's iteration order.
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            Object value = entry.getValue();
            if (value == null) continue;
            // The comma goes only before entries after the first one written, so skipped null
            // values leave no stray commas.
            if (!first) sb.append(',');
            sb.append('"');
            sb.append(escapeJson((String) entry.getKey()));
            sb.append("\":");
            if (!(value instanceof Boolean) && !(value instanceof Number)) {
                sb.append('"');
                sb.append(escapeJson(String.valueOf(value)));
                sb.append('"');
            } else {
                sb.append(value);
            }
            first = false;
        }
        return sb.append('}').toString();
    }

    public static String escapeJson(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                default:
                    if (c < ' ') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Expects URL-safe Base64 without line wrapping, holding a 16-byte IV followed by AES-CBC
     * ciphertext with PKCS5 padding. The 256-bit key is the SHA-256 digest of a fixed string. Any
     * failure, such as bad Base64, input shorter than 16 bytes or wrong padding, is logged and
     * returns null.
     */
    public static String decryptToken(String encoded) {
        try {
            byte[] data = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP);
            // The first 16 bytes are the IV, the rest is the ciphertext
            byte[] iv = Arrays.copyOfRange(data, 0, 16);
            byte[] cipherText = Arrays.copyOfRange(data, 16, data.length);
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest("TOKEN_KEY_PLACEHOLDER".getBytes("UTF-8"));
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));
            byte[] plain = cipher.doFinal(cipherText);
            return new String(plain, "UTF-8");
        } catch (Exception e) {
            Log.e("TokenEncryptor", "Decryption failed: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the first 10 hex characters (40 bits) of the SHA-256 of "ota|" plus the trimmed id,
     * so " abc" and "abc" give the same value. A null or blank id, or a digest failure, gives
     * null.
     */
    public static String shortOtaHash(String id) {
        String result = null;
        if (id != null && !id.trim().isEmpty()) {
            byte[] bytes = ("ota|" + id.trim()).getBytes(StandardCharsets.UTF_8);
            String hex = null;
            try {
                hex = toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            } catch (Exception ignored) {}
            if (hex != null) {
                result = hex.substring(0, 10);
            }
        }
        return result;
    }

    // Parses "label:limit;label:limit", skipping malformed entries
    public static ArrayList<ThresholdEntry> parseThresholds(String encoded) {
        // Splits each part at its last colon, so labels may contain colons. "a:b:30;x:;:5;y:z"
        // gives only ("a:b", 30): "x:" has no limit, ":5" has no label and "y:z" is not a number.
        // Negative limits are accepted, and input order is kept.
        ArrayList<ThresholdEntry> list = new ArrayList<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String part : encoded.split(";")) {
                int sep = part.lastIndexOf(':');
                if (sep > 0 && sep != part.length() - 1) {
                    try {
                        long limit = Long.parseLong(part.substring(sep + 1));
                        list.add(new ThresholdEntry(part.substring(0, sep), limit));
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        return list;
    }

    /**
     * Reverses parseThresholds for labels without ';'; [("low",30),("high",120)] gives
     * "low:30;high:120", and an empty list gives "".
     */
    public static String joinThresholds(ArrayList<ThresholdEntry> list) {
        StringBuilder sb = new StringBuilder();
        for (ThresholdEntry entry : list) {
            if (sb.length() > 0) sb.append(';');
            sb.append(entry.label);
            sb.append(':');
            sb.append(entry.limit);
        }
        return sb.toString();
    }

    /**
     * The first entry whose limit is at least the value wins, so the result depends on list order.
     * With low:30 and high:120, the value 45 gives "high". A value of 0 or less, or above every
     * limit, gives the fallback.
     */
    public static String pickThresholdLabel(long value, String fallback, ArrayList<ThresholdEntry> list) {
        if (value > 0L) {
            for (ThresholdEntry entry : list) {
                if (value <= entry.limit) {
                    return entry.label;
                }
            }
        }
        return fallback;
    }

    // Returns null when the update config is usable, otherwise the reason it is not
    public static String otaConfigProblem(AppPolicy policy) {
        // Checks run in a fixed order and the first failure is returned: missing, disabled,
        // bad_stage, no_version, bad_url, bad_sha, bad_size.
        if (policy == null) return "missing";
        if (!policy.enabled) return "disabled";
        String stage = policy.stage;
        if (!"test".equals(stage) && !"all".equals(stage)) return "bad_stage";
        if (policy.versionCode <= 0) return "no_version";
        String url = policy.downloadUrl;
        if (url == null || !url.startsWith("https://") || url.length() < 12) return "bad_url";
        boolean validSha = false;
        String sha = policy.sha256;
        // Requires exactly 64 hex digits, in either case; any other length, or any non-hex
        // character, gives bad_sha.
        if (sha != null && sha.length() == 64) {
            validSha = true;
            for (int i = 0; i < sha.length(); i++) {
                char ch = sha.charAt(i);
                boolean hex = (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f')
                        || (ch >= 'A' && ch <= 'F');
                if (!hex) {
                    validSha = false;
                    break;
                }
            }
        }
        if (!validSha) return "bad_sha";
        long size = policy.sizeBytes;
        // The size range is inclusive, from 1,000,000 to 300,000,000 bytes; 999,999 gives
        // bad_size.
        if (size >= 1000000L && size <= 300000000L) return null;
        return "bad_size";
    }
}
