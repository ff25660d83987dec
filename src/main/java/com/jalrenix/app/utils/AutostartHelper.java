/*
 * Collects static helpers for a child-device protection app. It keeps boot settings in
 * device-protected preferences, reports enforcement health to the Firebase Realtime Database under
 * users/childs/<uid>/enforcementHealth, and watches the :vpn process through a bound anchor
 * service, restarting blocking when that process dies during a pause. It also builds an SOS
 * contact panel and opens manufacturer settings screens. bindAnchor, reached from
 * setVpnDeathWatch, fills anchorConnection and appContext, and onVpnProcessDied reads them under
 * the same class lock. Stamps from writeCrossProcessStamp are read back by readCrossProcessStamp
 * and can be checked with isStampFromSameBoot.
 */
package com.jalrenix.app.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.LogAndTextHelpers;
import androidx.core.content.ContextCompat;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.services.ContentFilteringVpnService;
import com.jalrenix.app.services.MainForegroundService;
import com.jalrenix.app.services.PauseGapCoverVpnService;
import com.jalrenix.app.services.VpnProcessAnchorService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import logging.AppLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declared abstract with only static members, so it cannot be instantiated directly; all shared
 * state lives in the static fields below.
 */
public abstract class AutostartHelper {

    /**
     * One preferences file holds the degraded reason, internetPaused and remoteUnpairedAt, read by
     * setDegraded, getDegradedReason, onVpnProcessDied and isRemotelyUnpaired.
     */
    private static final String CACHE_PREFS = "com.jalrenix.app.cache";
    private static final String KEY_DEGRADED_REASON = "degradedReason";

    /**
     * Non-null only after a successful bind in bindAnchor, and cleared when setVpnDeathWatch turns
     * the watch off; onVpnProcessDied treats null as "watch off" and does nothing.
     */
    public static VpnDeathWatch anchorConnection;
    /**
     * Set by bindAnchor before binding, because onVpnProcessDied receives no Context and needs one
     * to start services.
     */
    public static Context appContext;
    /**
     * Null until the first setDegraded call with a uid fills it from preferences; after that it
     * holds the last reason accepted for the remote write, so repeats of the same reason are not
     * sent again.
     */
    public static volatile String cachedDegradedReason;

    /** Replaces the characters Firebase forbids in keys; null for null or empty input. */
    public static String sanitizeFirebaseKey(String key) {
        if (key == null) return null;
        // Each forbidden character becomes an underscore, so "com.example.app" becomes
        // "com_example_app"; an empty result maps to null so callers such as buildAppsDelta skip
        // it.
        String sanitized = key.replace(".", "_").replace("#", "_").replace("$", "_")
                .replace("[", "_").replace("]", "_").replace("/", "_");
        return sanitized.isEmpty() ? null : sanitized;
    }

    /** True when two (epoch, elapsed) stamps advanced by the same amount within 5 s,
     *  i.e. no reboot or wall-clock change happened in between. */
    public static boolean isStampFromSameBoot(long epochThen, long elapsedThen,
                                              long epochNow, long elapsedNow) {
        // A zero or negative stamp means none was recorded, so it never counts as the same boot.
        if (epochThen <= 0L || elapsedThen <= 0L) return false;
        // elapsedRealtime restarts from zero at boot, so a stored elapsed value larger than the
        // current one must predate a reboot.
        if (elapsedThen > elapsedNow) return false;
        // Example: stored (1,000,000, 50,000) and now (1,060,000, 110,000) give 60,000 − 60,000 =
        // 0, which is within 5,000, so true. A wall clock moved forward one hour gives 3,600,000,
        // so false.
        return Math.abs(epochNow - epochThen - (elapsedNow - elapsedThen)) <= 5000L;
    }

    public static void setBlockFactoryReset(Context context, boolean blockFactoryReset) {
        // Writes to the device-protected boot preferences that cacheBootConfig also fills; any
        // failure is swallowed, so callers never see an exception.
        try {
            getBootPrefs(context).edit().putBoolean("blockFactoryReset", blockFactoryReset).apply();
        } catch (Exception ignored) {}
    }

    public static void setBlockUninstall(Context context, boolean blockUninstall) {
        // Same storage and failure handling as setBlockFactoryReset, for the uninstall flag.
        try {
            getBootPrefs(context).edit().putBoolean("blockUninstall", blockUninstall).apply();
        } catch (Exception ignored) {}
    }

    /**
     * An empty reason means healthy, as the log line shows; reason must not be null, since equals
     * is called on it.
     */
    public static void setDegraded(Context context, String childUid, String reason) {
        if (context == null) return;
        String previousReason = getDegradedReason(context);
        // The local copy is written first and always, even when remote reporting is switched off
        // or the uid is missing.
        try {
            context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_DEGRADED_REASON, reason).apply();
        } catch (Throwable ignored) {}
        if (!ChildRemoteConfigFlags.getFlag("child_enforcement_health_reporting", true)) return;
        if (childUid == null || childUid.isEmpty()) return;
        // Fills the in-memory cache from the value stored before this call on first use in this
        // process.
        if (cachedDegradedReason == null) cachedDegradedReason = previousReason;
        if (reason.equals(cachedDegradedReason)) return;
        cachedDegradedReason = reason;
        try {
            HashMap<String, Object> updates = new HashMap<>();
            updates.put("degradedReason", reason);
            updates.put("updatedAt", System.currentTimeMillis());
            // updateChildren merges only degradedReason and updatedAt, leaving other
            // enforcementHealth fields untouched.
            FirebaseDatabase.getInstance().getReference("users").child("childs").child(childUid)
                    .child("enforcementHealth").updateChildren(updates);
            Log.w("EnforcementHealth", reason.isEmpty() ? "enforcement healthy" : "DEGRADED: " + reason);
        } catch (Throwable t) {
            LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("setDegraded write failed: "),
                    "EnforcementHealth");
        }
    }

    public static void setAppLanguage(Context context, String language) {
        // Changes the process default locale and updates the Resources configuration in place, so
        // later resource lookups through these Resources use the new language.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        context.createConfigurationContext(configuration);
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        // Persists the choice and marks that a language was picked, so the selection survives
        // restarts.
        ParentalControlUtils.putKidSafeString(context, "com.jalrenix.app.utils.APP_LANGUAGE", language);
        ParentalControlUtils.putKidSafeBoolean(context, "com.jalrenix.app.utils.LANGUAGE_SELECTED", true);
    }

    public static boolean isBlockSettled(long now, long blockSetAt, boolean vpnActive) {
        // A block never counts as settled while the VPN is not active.
        if (!vpnActive) return false;
        // Settled when no block time is recorded, when the clock runs behind blockSetAt, or after
        // 10 s. Example: blockSetAt 100,000 and now 105,000 give false; at now 110,000 the result
        // is true.
        return blockSetAt <= 0 || now < blockSetAt || now - blockSetAt >= 10_000;
    }

    /** True when {@code since} is set and {@code now} is before it or 45 min or more after it. */
    public static boolean isOutsideClaimWindow(long since, long now) {
        // A non-positive since means nothing was claimed, so it is never outside. Example: since
        // 1,000,000 and now 3,700,000 give age 2,700,000, which is outside.
        if (since <= 0L) return false;
        long age = now - since;
        return age < 0L || age >= 2_700_000L;
    }

    public static void showSosOptions(Activity activity, LinearLayout rows, String childName,
                                      double lat, double lon) {
        if (activity == null || rows == null) return;
        // Clears earlier rows so repeat calls rebuild the panel instead of appending duplicate
        // buttons.
        rows.removeAllViews();

        // A blank name or the literal placeholder "Your child" falls back to the lowercase phrase
        // used inside the SMS sentence.
        String name = (childName == null || childName.trim().isEmpty()
                || "Your child".equals(childName)) ? "your child" : childName.trim();
        StringBuilder sms = new StringBuilder();
        sms.append("SOS from ").append(name).append(": I need help.");
        // Only the exact pair (0, 0) is treated as "no location"; a real coordinate with one zero
        // axis is still sent.
        if (lat != 0.0 || lon != 0.0) {
            sms.append(" My location: https://maps.google.com/?q=")
                    .append(String.format(Locale.US, "%.6f,%.6f", lat, lon));
        } else {
            sms.append(" My location is not available.");
        }
        sms.append(" (Family Guard — no internet on my phone)");
        final String smsBody = sms.toString();

        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        addSosButton(activity, rows, "🆘  Emergency call", Color.parseColor("#DC2626"),
                () -> { Intent c = new Intent(Intent.ACTION_DIAL); c.setData(Uri.parse("tel:112")); activity.startActivity(c); });

        // Up to 5 saved parent contacts, deduplicated by normalized number.
        String raw = ParentalControlUtils.getEmergencyContacts(activity);
        ArrayList<NamedPair> parents = new ArrayList<>();
        if (raw != null && !raw.trim().isEmpty()) {
            HashSet<String> seen = new HashSet<>();
            try {
                // Malformed JSON throws into the empty catch, which keeps any parents already
                // collected and falls through to the hint.
                JSONArray arr = new JSONArray(raw);
                // The cap of 5 is checked in the loop condition, so skipped entries (no digits,
                // duplicates, non-objects) do not use up slots.
                for (int i = 0; i < arr.length() && parents.size() < 5; i++) {
                    JSONObject contact = arr.optJSONObject(i);
                    if (contact == null) continue;
                    String phone = contact.optString("phone", "").trim();
                    String digits = ContactPhones.last10Digits(phone);
                    // seen.add returns false for a number already taken, so the first entry's name
                    // and raw phone win; the raw phone, not the normalized digits, is what gets
                    // dialled.
                    if (digits.isEmpty() || !seen.add(digits)) continue;
                    String parentName = contact.optString("name", "").trim();
                    if (parentName.isEmpty()) parentName = "Parent";
                    parents.add(new NamedPair(parentName, phone));
                }
            } catch (Exception ignored) {
            }
        }

        for (NamedPair p : parents) {
            // Copied into locals so the click lambdas capture this parent's values.
            final String phone = p.second;
            String label = p.first;
            addSosButton(activity, rows, "📞  Call " + label, Color.parseColor("#16A34A"),
                    () -> { Intent c = new Intent(Intent.ACTION_DIAL); c.setData(Uri.parse("tel:" + phone)); activity.startActivity(c); });
            addSosButton(activity, rows, "💬  Text " + label + " my location", Color.parseColor("#2563EB"),
                    () -> {
                        // The smsto: URI plus the sms_body extra opens the messaging app with the
                        // text filled in; sending stays with the user.
                        Intent s = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
                        s.putExtra("sms_body", smsBody);
                        activity.startActivity(s);
                    });
        }

        // The hint appears only when no valid contact survived parsing; the emergency button above
        // is always present.
        if (parents.isEmpty()) {
            TextView hint = new TextView(activity);
            hint.setText("No parent phone number is saved on this phone yet. Your parent can add one in Family Guard → Bedtime → Emergency contacts.");
            hint.setTextColor(Color.parseColor("#64748B"));
            hint.setTextSize(13);
            hint.setGravity(Gravity.CENTER);
            rows.addView(hint);
        }

        rows.setVisibility(View.VISIBLE);
    }

    // ---- Boot config cache ----

    public static void cacheBootConfig(Context context) {
        // Copies settings from the ordinary preferences into the device-protected boot prefs, so
        // code that runs before first unlock can read them. Both block flags default to true when
        // never set.
        try {
            SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            boolean blockUninstall = prefs.getBoolean("blockUninstall", true);
            boolean blockFactoryReset = prefs.getBoolean("blockFactoryReset", true);
            boolean firstLaunch = ParentalControlUtils.readKidSafeBoolean(context, "com.jalrenix.app.utils.CHILD_FIRST_LAUNCH", true);
            String pinHash = ParentalControlUtils.getKidSafeString(context, "com.jalrenix.app.utils.SETTINGS_PIN", "");
            boolean bootGraceLock = true;
            // Read in its own try, so a failure keeps the default of true and the other values are
            // still saved.
            try { bootGraceLock = ChildRemoteConfigFlags.getFlag("child_boot_grace_lock", true); }
            catch (Throwable ignored) {}
            // One editor and one apply write all five values together, so boot code sees a
            // consistent set; blockUninstall here overwrites any value stored earlier by
            // setBlockUninstall.
            getBootPrefs(context).edit()
                .putBoolean("blockUninstall", blockUninstall)
                .putBoolean("blockFactoryReset", blockFactoryReset)
                .putBoolean("firstLaunch", firstLaunch)
                .putString("pinHash", pinHash != null ? pinHash : "")
                .putBoolean("bootGraceLock", bootGraceLock)
                .apply();
        } catch (Exception ignored) {}
    }

    /** Starts or stops the :vpn death watch to follow the pause state. */
    public static synchronized void setVpnDeathWatch(Context context, boolean paused) {
        if (context == null) return;
        // Uses the application context, so the binding is not tied to the lifetime of the calling
        // component.
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (AppHealthUtils.isVpnProcess(app)) return;
        if (paused) {
            // Already bound: a second call while paused does not create a second binding.
            if (anchorConnection != null) return;
            bindAnchor(app);
        } else if (anchorConnection != null) {
            VpnDeathWatch conn = anchorConnection;
            // The field is cleared before unbinding, so any later onVpnProcessDied call finds null
            // and returns without restarting anything.
            anchorConnection = null;
            try { app.unbindService(conn); } catch (Throwable ignored) {}
            try {
                Intent gap = new Intent(app, PauseGapCoverVpnService.class);
                // GAP_STOP is the counterpart of the GAP_COVER action that onVpnProcessDied sends;
                // it is sent on every unpause, whether or not a cover was started.
                gap.setAction("com.jalrenix.app.services.GAP_STOP");
                app.startService(gap);
            } catch (Throwable ignored) {}
            Log.w("VpnDeathWatch", "D45a: :vpn death watch OFF (not paused)");
        }
    }

    /** Returns false when the same fingerprint was already written under {@code key}
     *  less than {@code windowMs} ago; otherwise records it and returns true. */
    public static boolean passesWriteGate(Context context, String key, String fingerprint, long windowMs) {
        if (context != null && key != null) {
            // A null context or key skips the gate entirely and returns true without recording
            // anything; a storage failure also ends with true.
            try {
                // Stored in preferences under "<key>.fp" and "<key>.at", so the gate holds across
                // process restarts.
                SharedPreferences prefs = context.getSharedPreferences("persisted_write_gate", Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                String lastFingerprint = prefs.getString(key + ".fp", null);
                long lastAt = prefs.getLong(key + ".at", 0L);
                if (lastFingerprint != null && fingerprint != null && lastFingerprint.equals(fingerprint)
                        && lastAt > 0L) {
                    long age = now - lastAt;
                    // A negative age (clock moved back) passes. Example: window 60,000, last write
                    // at 1,000,000 with the same fingerprint: now 1,030,000 returns false, now
                    // 1,060,000 passes and restamps.
                    if (age >= 0L && age < windowMs) return false;
                }
                // Only an accepted write refreshes the time, so the window always counts from the
                // last write that went through; a new fingerprint replaces the old one at once.
                prefs.edit().putString(key + ".fp", fingerprint).putLong(key + ".at", now).apply();
            } catch (Throwable ignored) {}
        }
        return true;
    }

    /** Atomically writes "epoch elapsed" to files/xps_&lt;name&gt; via a temp file and rename. */
    public static void writeCrossProcessStamp(Context context, String name) {
        try {
            // The stamp line has the form "<epoch> <elapsed>", for example "1000000 5000", which
            // readCrossProcessStamp splits on whitespace.
            File file = new File(context.getApplicationContext().getFilesDir(), "xps_" + name);
            // The temp name includes the pid, so two processes writing the same stamp never share
            // a temp file.
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp" + android.os.Process.myPid());
            String line = System.currentTimeMillis() + " " + SystemClock.elapsedRealtime();
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(line.getBytes(StandardCharsets.US_ASCII));
                // Syncing before the rename ensures the renamed file already holds the full line,
                // so a reader never sees a partly written stamp.
                out.getFD().sync();
            }
            if (!tmp.renameTo(file)) {
                // On a failed rename the temp file is removed and any earlier stamp stays as it
                // was.
                tmp.delete();
                Log.w("CrossProcessStamp", "stamp rename failed: " + name);
            }
        } catch (Throwable t) {
            LogAndTextHelpers.logNonFatalWarning(t, LogAndTextHelpers.builderOf("stamp write failed (", name, "): "), "CrossProcessStamp");
        }
    }

    public static boolean isHeartbeatGraceActive(long now, long anchorStartedAt, long blockSetAt,
                                                 long lastHeartbeatAck, long lastHeardAt,
                                                 boolean loopbackFixtureHealthy) {
        // The regime starts at whichever is later: the anchor start or the block setting.
        long regime = Math.max(anchorStartedAt, blockSetAt);
        // No regime yet, or a regime that starts in the future, means no grace.
        if (regime <= 0 || now < regime) return false;
        // An acknowledgement at or after the regime start means the heartbeat is already
        // confirmed.
        if (lastHeartbeatAck >= regime) return false;
        boolean afterBlockRegime = blockSetAt > 0 && blockSetAt > lastHeartbeatAck;
        boolean heardSinceBlock = afterBlockRegime && lastHeardAt >= blockSetAt;
        // The block is newer than the last ack, nothing has been heard since it, and the loopback
        // check is healthy: grace holds with no time limit.
        if (afterBlockRegime && !heardSinceBlock && loopbackFixtureHealthy) return true;
        // Something was heard after the block and the block is the newer regime, so waiting no
        // longer applies.
        if (heardSinceBlock && blockSetAt >= anchorStartedAt) return false;
        // Otherwise grace lasts 5 s from the regime start. Example: anchor 10,000, no block, no
        // ack: now 13,000 gives true, now 15,000 gives false.
        return now - regime < 5000L;
    }

    /** Called when the :vpn process anchor is lost; while paused, covers the gap and restarts BLOCK_ALL. */
    public static void onVpnProcessDied(String reason) {
        Context app;
        boolean paused;
        // Takes a snapshot of the shared fields under the class lock; when the watch is off or no
        // context was stored, the call does nothing.
        synchronized (AutostartHelper.class) {
            app = appContext;
            if (anchorConnection == null || app == null) return;
            paused = false;
        }
        try {
            // The pause flag is read outside the lock; an unreadable flag stays false, so no
            // restart is attempted.
            paused = app.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
                    .getBoolean("internetPaused", false);
        } catch (Throwable ignored) {}
        AppLog.log(new StringBuilder("D45a: :vpn process died (").append(reason)
                .append(") paused=").append(paused)
                .append(" epoch=").append(System.currentTimeMillis())
                .append(" elapsed=").append(SystemClock.elapsedRealtime()),
                paused ? " — gap cover + immediate BLOCK_ALL restart" : "",
                "VpnDeathWatch");
        // Only a paused device gets a restart; when not paused the death is only logged.
        if (paused) {
            // The gap cover starts first, and each start has its own try, so a failure of one does
            // not prevent the other.
            try {
                Intent gap = new Intent(app, PauseGapCoverVpnService.class);
                gap.setAction("com.jalrenix.app.services.GAP_COVER");
                app.startService(gap);
            } catch (Throwable t) {
                LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("D45a: gap cover start failed: "),
                        "VpnDeathWatch");
            }
            try {
                Intent restart = new Intent(app, ContentFilteringVpnService.class);
                restart.setAction("com.jalrenix.app.services.BLOCK_ALL");
                // ContextCompat uses startForegroundService on API 26 and above and startService
                // below it, so the VPN service must call startForeground promptly on newer
                // releases.
                ContextCompat.startForegroundService(app, restart);
            } catch (Throwable t) {
                LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("D45a: BLOCK_ALL start failed: "),
                        "VpnDeathWatch");
            }
        }
    }

    public static void addSosButton(Activity activity, LinearLayout rows, String text, int bg, Runnable onClick) {
        TextView btn = new TextView(activity);
        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(16);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setGravity(Gravity.CENTER);
        // Sizes are given in dp and converted with the screen density. Example: density 2.75 gives
        // horizontal padding 55 px and vertical padding 38 px (38.5 truncated).
        float d = activity.getResources().getDisplayMetrics().density;
        GradientDrawable bgd = new GradientDrawable();
        bgd.setColor(bg);
        bgd.setCornerRadius(26 * d);
        btn.setBackground(bgd);
        int pad = (int) (20 * d);
        int padV = (int) (14 * d);
        btn.setPadding(pad, padV, pad, padV);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int) (10 * d);
        btn.setLayoutParams(lp);
        // The listener just runs the given action on the UI thread, so each button's behaviour is
        // set entirely by its caller.
        btn.setOnClickListener(v -> onClick.run());
        rows.addView(btn);
    }

    public static void bindAnchor(Context app) {
        // Not synchronized itself; setVpnDeathWatch calls it while holding the class lock. The
        // context is stored even if the bind then fails.
        appContext = app;
        VpnDeathWatch conn = new VpnDeathWatch();
        try {
            // BIND_AUTO_CREATE creates the anchor service when needed, and BIND_IMPORTANT raises
            // the importance of the process being bound.
            boolean bound = app.bindService(
                    new Intent(app, VpnProcessAnchorService.class), conn,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            if (bound) {
                anchorConnection = conn;
            } else {
                Log.w("VpnDeathWatch", "D45a: anchor bind refused");
            }
        } catch (Throwable t) {
            LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("D45a: anchor bind failed: "),
                    "VpnDeathWatch");
        }
    }

    /** Builds the update map: one "add" delta per {packageName, appName} entry plus count and timestamp. */
    public static HashMap buildAppsDelta(List apps, int appsCount, long changedAt) {
        // Raw types: every list element must be a String[], or the cast in the loop throws
        // ClassCastException.
        HashMap updates = new HashMap<>();
        if (apps != null) {
            for (String[] app : (List<String[]>) apps) {
                if (app == null || app.length == 0) continue;
                String packageName = app[0];
                // A null or empty package name gives a null key and the entry is skipped. Two
                // names that sanitize alike, such as "a.b" and "a_b", share a key and the later
                // one wins.
                String key = sanitizeFirebaseKey(packageName);
                if (key == null) continue;
                HashMap entry = new HashMap<>();
                entry.put("op", "add");
                entry.put("packageName", packageName);
                String appName = packageName;
                // A missing or null second element falls back to the package name.
                if (app.length > 1 && app[1] != null) {
                    appName = app[1];
                }
                entry.put("appName", appName);
                entry.put("changedAt", changedAt);
                // Keys are slash paths, so an updateChildren on the parent writes each entry at
                // appsDelta/<key>. Example: {"com.a.b","Maps"} becomes appsDelta/com_a_b =
                // {op:add, packageName:"com.a.b", appName:"Maps", changedAt}.
                updates.put("appsDelta/" + key, entry);
            }
        }
        // The count and time are always set, even for a null or empty list.
        updates.put("appsCount", appsCount);
        updates.put("appsUpdatedAt", changedAt);
        return updates;
    }

    public static String classifyDatabaseError(DatabaseError error) {
        // The returned category strings are the same ones clearTransientDegraded treats as
        // temporary, so a reason stored from here can later be cleared there.
        if (error == null) return "DB_ERROR";
        int code = error.getCode();
        // Codes come from DatabaseError.getCode(); any code not listed falls through to DB_ERROR.
        if (code == -24 || code == -10 || code == -4) return "OFFLINE";
        if (code == -7 || code == -6) return "AUTH_TOKEN";
        if (code == -3) return "PERMISSION_DENIED";
        return "DB_ERROR";
    }

    /** Clears a stored degraded reason that came from a transient database/auth failure. */
    public static void clearTransientDegraded(MainForegroundService service, String childUid) {
        if (service == null) return;
        // An empty stored reason means already healthy, so nothing is written.
        String degraded = getDegradedReason(service);
        if (degraded == null || degraded.isEmpty()) return;
        // APP_CHECK_FAILED is cleared here too, although classifyDatabaseError never returns it;
        // any reason not in this list is kept.
        if ("PERMISSION_DENIED".equals(degraded)
                || "AUTH_TOKEN".equals(degraded)
                || "OFFLINE".equals(degraded)
                || "DB_ERROR".equals(degraded)
                || "APP_CHECK_FAILED".equals(degraded)) {
            // Passing the empty string marks enforcement healthy both locally and remotely,
            // through the usual change check in setDegraded.
            setDegraded(service, childUid, "");
        }
    }

    public static String describeCallSurface(long requestedAgoMs, long onScreenAgeMs, boolean callActive) {
        // Checks run in order: an active call wins, then a recent request, then a recent on-screen
        // sighting; a negative age means unknown and is skipped.
        if (callActive) return "a call is active";
        // The request window is 2,000 ms, exclusive.
        if (requestedAgoMs >= 0 && requestedAgoMs < 2_000) {
            return "phone surface requested " + requestedAgoMs + " ms ago (its window may not be listed yet)";
        }
        // The on-screen window is inclusive, so an age of exactly 2,000 ms still matches.
        if (onScreenAgeMs >= 0 && onScreenAgeMs <= 2_000) {
            return "phone surface on screen (window list, " + onScreenAgeMs + " ms ago)";
        }
        return null;
    }

    /** Minutes-of-day window check; a window with start > end wraps past midnight. */
    public static boolean isInMinuteWindow(int startMinutes, int endMinutes, int nowMinutes) {
        // Any value outside 0..1439 (the minutes in a day) returns false rather than throwing.
        if (startMinutes < 0 || endMinutes < 0 || startMinutes >= 1440
                || endMinutes >= 1440 || nowMinutes < 0 || nowMinutes >= 1440) {
            return false;
        }
        // Equal start and end means an empty window, not a full day.
        if (startMinutes == endMinutes) return false;
        if (startMinutes < endMinutes) {
            // Start is inclusive and end exclusive.
            return nowMinutes >= startMinutes && nowMinutes < endMinutes;
        }
        // Wrapping example: 22:00 to 07:00 gives start 1320 and end 420; 1380 matches, 600 does
        // not.
        return nowMinutes >= startMinutes || nowMinutes < endMinutes;
    }

    public static String getDegradedReason(Context context) {
        try {
            // Returns "" when nothing is stored and also on any read failure, so callers read an
            // error as healthy.
            return context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_DEGRADED_REASON, "");
        } catch (Throwable t) {
            return "";
        }
    }

    public static String buildStatusCode(boolean batteryExempt, boolean bgRestricted, boolean frozen, int standbyBucket, boolean autoRevokeExempt, boolean heartbeatStalled) {
        // Each argument adds a fixed letter with 1 or 0, joined by '|'. Example: (true, false,
        // true, 55, false, true) gives "B1|R0|F1|S1|A0|H1".
        return new StringBuilder().append(batteryExempt ? "B1" : "B0").append(bgRestricted ? "|R1" : "|R0").append(frozen ? "|F1" : "|F0")
                .append(standbyBucket != -1 && standbyBucket >= 40 ? "|S1" : "|S0").append(autoRevokeExempt ? "|A1" : "|A0")
                .append(heartbeatStalled ? "|H1" : "|H0").toString();
    }

    /** The manufacturer's autostart settings screen, or null if none is known. */
    public static Intent getAutostartIntent(Context context) {
        // Brands that share a system app share a case. Most cases return an intent without
        // checking it resolves, so starting it may fail; openAutostartSettings handles that.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        context.getPackageName();
        try {
            Intent intent;
            switch (manufacturer) {
                case "xiaomi":
                case "redmi":
                case "poco":
                    intent = new Intent();
                    intent.setComponent(new ComponentName("com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                    return intent;
                case "oppo":
                    intent = new Intent();
                    intent.setComponent(new ComponentName("com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                    return intent;
                case "vivo":
                case "iqoo":
                    // Two brand groups probe a list of candidate screens in order and may return
                    // null when none is installed.
                    return firstResolvable(context, new String[][]{
                            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
                            {"com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"}});
                case "realme":
                    intent = new Intent();
                    intent.setComponent(new ComponentName("com.coloros.safecenter",
                            "com.coloros.safecenter.startupapp.StartupAppListActivity"));
                    return intent;
                case "huawei":
                case "honor":
                    intent = new Intent();
                    intent.setComponent(new ComponentName("com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                    return intent;
                case "samsung":
                    intent = new Intent();
                    intent.setComponent(new ComponentName("com.samsung.android.lool",
                            "com.samsung.android.sm.battery.ui.BatteryActivity"));
                    return intent;
                case "asus":
                    intent = new Intent();
                    intent.setComponent(new ComponentName("com.asus.mobilemanager",
                            "com.asus.mobilemanager.autostart.AutoStartActivity"));
                    return intent;
                case "oneplus":
                    intent = new Intent();
                    intent.setComponent(new ComponentName("com.oneplus.security",
                            "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
                    return intent;
                case "lenovo":
                    intent = new Intent();
                    intent.setComponent(new ComponentName("com.lenovo.security",
                            "com.lenovo.security.purebackground.PureBackgroundActivity"));
                    return intent;
                case "infinix":
                case "tecno":
                case "itel":
                    return firstResolvable(context, new String[][]{
                            {"com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"},
                            {"com.transsion.phonemanager", "com.itel.autobootmanager.activity.AutoBootMgrActivity"},
                            {"com.transsion.smartpanel", "com.transsion.smartpanel.autostart.AutoStartActivity"}});
                default:
                    return null;
            }
        } catch (Exception e) {
            Log.e("OemAutoStartHelper", "Failed to create autostart intent for " + manufacturer, e);
            return null;
        }
    }

    /** First candidate component that resolves to an activity; failures per candidate are skipped. */
    private static Intent firstResolvable(Context context, String[][] candidates) {
        // Order matters: the first candidate that resolves wins, and an exception from one
        // candidate only skips that one.
        for (String[] candidate : candidates) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(candidate[0], candidate[1]));
                if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                    return intent;
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    public static boolean isDeviceAdminAddActivity(String className) {
        if (className == null) return false;
        // Only the simple class name is compared, so "x.y.DeviceAdminAdd" matches in any package,
        // while "DeviceAdminAddActivity" does not.
        String simpleName = className.trim();
        int lastDot = simpleName.lastIndexOf('.');
        if (lastDot >= 0) {
            simpleName = simpleName.substring(lastDot + 1);
        }
        return "DeviceAdminAdd".equals(simpleName);
    }

    /** Reads this process's cgroup v2 "frozen" flag. */
    public static boolean isProcessFrozen() {
        try {
            int pid = android.os.Process.myPid();
            int uid = android.os.Process.myUid();
            // The path is built from this process's uid and pid; a missing file (no such cgroup
            // layout) reads as not frozen.
            File file = new File("/sys/fs/cgroup/uid_" + uid + "/pid_" + pid + "/cgroup.events");
            if (!file.exists()) return false;
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only the first line starting with "frozen" decides: "frozen 1" gives true
                    // and "frozen 0" gives false.
                    if (line.trim().startsWith("frozen")) {
                        String[] parts = line.trim().split("\\s+");
                        return parts.length > 1 && "1".equals(parts[1]);
                    }
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** True for exactly 64 lowercase hex characters. */
    public static boolean isSha256Hex(String value) {
        if (value == null || value.length() != 64) return false;
        for (int i = 0; i < 64; i++) {
            char ch = value.charAt(i);
            // Uppercase A–F fails this check.
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f')) return false;
        }
        return true;
    }

    public static boolean isRemotelyUnpaired(Context context) {
        if (context == null) return false;
        try {
            // Any positive unpair timestamp counts; a missing value or a read error means still
            // paired.
            return context.getApplicationContext().getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
                    .getLong("remoteUnpairedAt", 0L) > 0L;
        } catch (Throwable ignored) {}
        return false;
    }

    public static boolean isForcedOrAllMet(boolean forced, boolean first, boolean second, boolean third) {
        // && binds tighter than ||, so the result is forced, or else all three conditions
        // together.
        return forced || first && second && third;
    }

    /**
     * Uses the same reporting flag and uid checks as setDegraded, but has no change check: every
     * call writes, replacing the key and updatedAt.
     */
    public static void markHealth(String childUid, String key, Object value) {
        if (!ChildRemoteConfigFlags.getFlag("child_enforcement_health_reporting", true)) return;
        if (childUid == null || childUid.isEmpty()) return;
        try {
            HashMap<String, Object> updates = new HashMap<>();
            updates.put(key, value);
            updates.put("updatedAt", System.currentTimeMillis());
            FirebaseDatabase.getInstance().getReference("users").child("childs").child(childUid)
                    .child("enforcementHealth").updateChildren(updates);
        } catch (Throwable t) {
            LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("mark write failed: "),
                    "EnforcementHealth");
        }
    }

    public static void markHealthFields(String childUid, HashMap fields) {
        if (!ChildRemoteConfigFlags.getFlag("child_enforcement_health_reporting", true)) return;
        // fields must not be null, since isEmpty is called on it; an empty map writes nothing.
        if (childUid == null || childUid.isEmpty() || fields.isEmpty()) return;
        try {
            // Works on a copy, so the caller's map is left unchanged; any updatedAt already in
            // fields is replaced.
            HashMap updates = new HashMap<>(fields);
            updates.put("updatedAt", System.currentTimeMillis());
            FirebaseDatabase.getInstance().getReference("users").child("childs").child(childUid)
                    .child("enforcementHealth").updateChildren(updates);
        } catch (Throwable t) {
            LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("mark(map) write failed: "),
                    "EnforcementHealth");
        }
    }

    public static boolean isKnownOem() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        // Lists the same brands as the cases in getAutostartIntent, so the two must change
        // together; true does not promise the screen exists on the device.
        return manufacturer.equals("xiaomi") || manufacturer.equals("redmi") || manufacturer.equals("poco")
                || manufacturer.equals("oppo") || manufacturer.equals("vivo") || manufacturer.equals("iqoo")
                || manufacturer.equals("realme") || manufacturer.equals("huawei") || manufacturer.equals("honor")
                || manufacturer.equals("samsung") || manufacturer.equals("asus") || manufacturer.equals("oneplus")
                || manufacturer.equals("lenovo") || manufacturer.equals("infinix") || manufacturer.equals("tecno")
                || manufacturer.equals("itel");
    }

    /** Opens the OEM autostart screen, falling back to the battery optimization settings. */
    public static boolean openAutostartSettings(Context context) {
        Intent intent = getAutostartIntent(context);
        // With no known screen the method returns false at once, without the battery-settings
        // fallback.
        if (intent == null) return false;
        try {
            // NEW_TASK is needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w("OemAutoStartHelper", "Could not open autostart settings for " + Build.MANUFACTURER, e);
            try {
                // The fallback is used only when starting the manufacturer screen throws.
                Intent fallback = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallback);
                return true;
            } catch (Exception e1) {
                Log.e("OemAutoStartHelper", "Could not open battery settings either", e1);
                return false;
            }
        }
    }

    /** Opens the OEM background-popup permission editor, falling back to the app details screen. */
    public static boolean openBackgroundPopupSettings(Context context) {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String packageName = context.getPackageName();
        Intent intent = null;
        try {
            switch (manufacturer) {
                case "xiaomi":
                case "redmi":
                case "poco": {
                    // First tries the explicit editor class, then the same action without a class;
                    // if neither resolves, this branch leaves no intent.
                    Intent editor = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    editor.setClassName("com.miui.securitycenter",
                            "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    editor.putExtra("extra_pkgname", packageName);
                    if (context.getPackageManager().resolveActivity(editor, 0) == null) {
                        editor = new Intent("miui.intent.action.APP_PERM_EDITOR");
                        editor.putExtra("extra_pkgname", packageName);
                        if (context.getPackageManager().resolveActivity(editor, 0) == null) {
                            editor = null;
                        }
                    }
                    intent = editor;
                    break;
                }
                case "oppo":
                case "realme":
                case "oneplus": {
                    // The last candidate is a startup list rather than a popup list, used only
                    // when the first two are not installed.
                    String[][] candidates = {{"com.coloros.safecenter",
                            "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity"},
                            {"com.color.safecenter",
                            "com.color.safecenter.permission.floatwindow.FloatWindowListActivity"},
                            {"com.coloros.safecenter",
                            "com.coloros.safecenter.startupapp.StartupAppListActivity"}};
                    for (String[] candidate : candidates) {
                        Intent probe = new Intent();
                        probe.setComponent(new ComponentName(candidate[0], candidate[1]));
                        if (context.getPackageManager().resolveActivity(probe, 0) != null) {
                            intent = probe;
                            break;
                        }
                    }
                    break;
                }
                case "vivo":
                case "iqoo": {
                    String[][] candidates = {{"com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"},
                            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.FloatWindowManager"},
                            {"com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.PurviewTabActivity"}};
                    for (String[] candidate : candidates) {
                        Intent probe = new Intent();
                        probe.setComponent(new ComponentName(candidate[0], candidate[1]));
                        // The package extra is put on each probe before resolving, so the chosen
                        // intent already carries it.
                        probe.putExtra("packagename", packageName);
                        if (context.getPackageManager().resolveActivity(probe, 0) != null) {
                            intent = probe;
                            break;
                        }
                    }
                    break;
                }
                // Other brands get no manufacturer intent and go straight to the app-details
                // screen below.
                default:
                    break;
            }
        } catch (Exception e) {
            Log.w("OemAutoStartHelper", "getBackgroundPopupIntent failed for " + manufacturer, e);
        }
        // A resolved intent that still fails to start also falls through to the app-details
        // screen.
        if (intent != null) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                Log.w("OemAutoStartHelper", "Could not open background-popup editor for " + Build.MANUFACTURER, e);
            }
        }
        try {
            Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.parse("package:" + context.getPackageName()));
            details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(details);
            return true;
        } catch (Exception e) {
            Log.e("OemAutoStartHelper", "Could not open app-details settings either", e);
            return false;
        }
    }

    /** Parses "HH:mm" into minutes of day, or -1. */
    public static int parseMinutesOfDay(String time) {
        if (time == null) return -1;
        String t = time.trim();
        int colon = t.indexOf(':');
        // The colon must have digits on both sides: ":30" and "7:" return -1.
        if (colon <= 0 || colon == t.length() - 1) return -1;
        try {
            // Parts are parsed as they stand, so "7:05" and " 07:5 " both give 425, and "+7:00"
            // gives 420, because parseInt accepts a leading plus.
            int hour = Integer.parseInt(t.substring(0, colon));
            int minute = Integer.parseInt(t.substring(colon + 1));
            // "24:00" and "12:60" fall outside the ranges and return -1.
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return -1;
            return hour * 60 + minute;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /** True when {@code now} falls within the 3 minutes before {@code windowStartTs}. */
    public static boolean isWithinLeadWindow(long windowStartTs, long now) {
        // The window covers the 180,000 ms before the start and excludes the start itself.
        // Example: start 1,000,000: now 820,000 is inside, 819,999 is outside, 1,000,000 is
        // outside.
        return windowStartTs > 0
                && now < windowStartTs
                && now >= windowStartTs - 180_000;
    }

    /** Device-protected prefs so they are readable before the first unlock. */
    public static SharedPreferences getBootPrefs(Context context) {
        // Device-protected storage exists from API 24; below that the ordinary credential storage
        // is used under the same file name.
        if (Build.VERSION.SDK_INT >= 24) {
            Context deviceContext = context.createDeviceProtectedStorageContext();
            if (deviceContext != null) {
                context = deviceContext;
            }
        }
        return context.getSharedPreferences("secure_boot_prefs", Context.MODE_PRIVATE);
    }

    /** Reads a stamp written by {@link #writeCrossProcessStamp}: {epoch, elapsed}, or null. */
    public static long[] readCrossProcessStamp(Context context, String name) {
        try {
            File file = new File(context.getApplicationContext().getFilesDir(), "xps_" + name);
            if (!file.exists()) return null;
            // A single read of up to 64 bytes is enough for two longs and a space, the format
            // writeCrossProcessStamp produces.
            byte[] buffer = new byte[64];
            int read;
            try (FileInputStream in = new FileInputStream(file)) {
                read = in.read(buffer);
            }
            if (read <= 0) return null;
            String[] parts = new String(buffer, 0, read, StandardCharsets.US_ASCII).trim().split("\\s+");
            // Exactly two fields are required; a malformed number throws NumberFormatException,
            // which is caught and returns null.
            if (parts.length != 2) return null;
            return new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1])};
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean isGrantedWithoutPin(boolean exemptionGranted, boolean hasPin) {
        // True only when the exemption is granted and no PIN is set; a set PIN always gives false.
        return exemptionGranted && !hasPin;
    }

    /**
     * True when the PIN lock screen must not stand in the way: the parent unpaired this phone, or
     * the child's first-run setup is still in progress.
     */
    public static boolean isLockBypassed(Context context) {
        if (context == null) return false;
        return isRemotelyUnpaired(context)
                || ParentalControlUtils.readKidSafeBoolean(context, "com.jalrenix.app.utils.CHILD_FIRST_LAUNCH", true);
    }

    /** True when the child home screen has no valid session: nobody is signed in, or the phone was unpaired. */
    public static boolean isSessionInvalid(Context context) {
        boolean signedIn;
        try {
            signedIn = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser() != null;
        } catch (Throwable t) {
            signedIn = false;
        }
        return !signedIn || isRemotelyUnpaired(context);
    }

    /** True when the system lets the app run in the background (battery optimization ignored); always true below API 23. */
    public static boolean isBackgroundRunAllowed(Context context) {
        if (Build.VERSION.SDK_INT < 23 || context == null) return true;
        try {
            android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm == null || pm.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Throwable t) {
            return true;
        }
    }
}
