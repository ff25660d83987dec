/*
 * Decides whether an AI-detected incident may raise an alert. A caller first calls claim for a
 * (category, key) row, which reads the last alert time and the day's count from SharedPreferences,
 * applies decide, and then reserves the row in memory so that concurrent callers get a duplicate
 * verdict. After the alert fires, commit stores its time, bumps the count and prunes expired
 * cooldown entries; if it does not fire, release drops the reservation. Separately, recordModelHit
 * and modelMayAlert gate model-driven pushes on a score threshold plus repeated hits inside a
 * ten-minute window.
 */
package com.jalrenix.app.ai;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps repeated alerts from the same incident category from flooding:
 *
 *  - an hour cooldown per (category, key): the same row seen again inside the hour is dropped;
 *  - a daily total cap (self-harm / grooming are exempt from it).
 *
 * State is persisted in SharedPreferences so the cooldown survives an app restart.
 * The decision logic is pure ({@link #decide}).
 */
public final class AiAlertGate {

    private static final String PREFS = "ai_alert_gate";
    /**
     * Each cooldown time is stored under this prefix plus the row key; isStaleEntry relies on the
     * prefix to find these entries among the others.
     */
    private static final String KEY_LAST_PREFIX = "last_";
    private static final String KEY_DAY = "day";
    /**
     * The count is trusted only while the stored day equals today's dayKey, so a new day restarts
     * it at 0 without any explicit reset.
     */
    private static final String KEY_DAY_COUNT = "day_count";

    /** One alert per category and key per hour. */
    public static final long PER_APP_WINDOW_MS = 60L * 60L * 1000L;
    /** Daily total cap per child. */
    public static final int DAILY_CAP = 30;

    /**
     * Minimum model score for a push. A push also needs either {@link #CORROBORATION_HITS}
     * recent hits or the caller's flag; see {@link #recordModelHit}/{@link #modelMayAlert}.
     */
    public static final float MODEL_PUSH_THRESHOLD = 0.85f;
    /** Rolling window over which model hits are counted. */
    public static final long CORROBORATION_WINDOW_MS = 10L * 60L * 1000L;
    /** Hits within the window that count as sustained. */
    public static final int CORROBORATION_HITS = 2;

    /** Per-class rolling timestamps of model hits; each deque is synchronized on itself. */
    private static final Map<String, Deque<Long>> MODEL_HITS = new ConcurrentHashMap<>();

    /**
     * Row keys granted by {@link #claim} and not yet committed or released, so only the first
     * caller per (category, key) is allowed through; {@link #commit} records the cooldown.
     */
    private static final Set<String> IN_FLIGHT =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * claim also returns DUPLICATE_WITHIN_HOUR when another caller already holds the row's
     * reservation, not only when a stored cooldown is active.
     */
    public enum Verdict { ALLOW, DUPLICATE_WITHIN_HOUR, DAILY_CAP }

    private AiAlertGate() { }

    /** Maps a detection reason text to its alert category. */
    public static String categoryFor(String reason) {
        // A null reason maps to "other". The checks run in order and the first match wins:
        // "self-harm bullying" yields self_harm, and "explicit content detected" is tested before
        // "explicit language".
        String lower = reason == null ? "" : reason.toLowerCase(Locale.US);
        if (lower.contains("self-harm") || lower.contains("self harm") || lower.contains("suicid")) return "self_harm";
        if (lower.contains("grooming") || lower.contains("predator")) return "grooming";
        if (lower.contains("explicit content detected")) return "explicit_image";
        if (lower.contains("suspicious visual")) return "suspicious_image";
        if (lower.contains("depression")) return "depression";
        if (lower.contains("bullying")) return "bullying";
        if (lower.contains("hate")) return "hate";
        if (lower.contains("drug") || lower.contains("alcohol")) return "drugs";
        if (lower.contains("explicit language")) return "explicit_language";
        if (lower.contains("harmful content")) return "ai_toxic";
        return "other";
    }

    /**
     * Checks the cooldown and daily cap and, if allowed, reserves the row until
     * {@link #commit} or {@link #release}.
     */
    public static Verdict claim(Context context, String category, String key, long nowMs) {
        String row = rowKey(category, key);
        // Reading the stored values and adding the reservation under the same lock that commit
        // takes makes the check and the reservation one step for other callers.
        synchronized (LOCK) {
            SharedPreferences sp = prefs(context);
            // Example: last alert at 10:00 and now 10:30 gives 30 minutes, under the hour, so
            // DUPLICATE_WITHIN_HOUR. At 11:00 the gap equals the window, so the check moves on to
            // the daily cap.
            Verdict verdict = decide(category, nowMs, sp.getLong(KEY_LAST_PREFIX + row, 0L), dayKey(nowMs),
                    sp.getString(KEY_DAY, ""), sp.getInt(KEY_DAY_COUNT, 0));
            if (verdict != Verdict.ALLOW) return verdict;
            if (!IN_FLIGHT.add(row)) return Verdict.DUPLICATE_WITHIN_HOUR;   // already reserved
            return Verdict.ALLOW;
        }
    }

    /** Records a fired alert: stores its time, bumps the daily count and prunes stale rows. */
    public static void commit(Context context, String category, String key, long nowMs) {
        String row = rowKey(category, key);
        synchronized (LOCK) {
            SharedPreferences sp = prefs(context);
            String today = dayKey(nowMs);
            // A count stored for another day is discarded, so the first alert of a new day is
            // stored as count 1.
            int count = today.equals(sp.getString(KEY_DAY, "")) ? sp.getInt(KEY_DAY_COUNT, 0) : 0;
            SharedPreferences.Editor editor = sp.edit()
                    .putLong(KEY_LAST_PREFIX + row, nowMs)
                    .putString(KEY_DAY, today)
                    .putInt(KEY_DAY_COUNT, count + 1);
            // The row being written is skipped during pruning. getAll still returns its old,
            // possibly stale time, and a remove queued after the put on the same key could discard
            // the new time.
            String lastKey = KEY_LAST_PREFIX + row;
            for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
                if (isStaleEntry(entry.getKey(), entry.getValue(), nowMs, lastKey)) {
                    editor.remove(entry.getKey());
                }
            }
            // apply updates the in-memory values at once and writes to disk in the background.
            editor.apply();
            // The reservation is dropped only after the cooldown time is in place, so the next
            // claim on this row sees the stored time rather than an empty slot.
            IN_FLIGHT.remove(row);
        }
    }

    public static String dayKey(long nowMs) {
        // A new formatter is built on each call, so no SimpleDateFormat is shared between threads.
        // The day follows the default time zone, so days roll over at local midnight.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(nowMs));
    }

    /**
     * Packages whose screens never become incidents: unknown packages, the child's own
     * package and the app family, system surfaces, launchers, keyboards, dialers,
     * carrier self-care apps, calculators, clocks and a set of OEM system apps.
     */
    public static boolean excludedPackage(String fg, String childPackage) {
        if (fg == null || fg.isEmpty()) return true;                    // unknown → excluded
        // Adding the dot makes child package "a.b" also exclude "a.b.x" but not "a.bc".
        if (childPackage != null && (fg.equals(childPackage)
                || fg.startsWith(childPackage + "."))) return true;
        if (fg.startsWith("com.jalrenix.")) return true;            // the app family
        // Lowercasing applies only to the list below; the child-package and app-family checks
        // above are case-sensitive.
        String p = fg.toLowerCase(Locale.US);
        // The contains checks match loosely: any package with "launcher" or "inputmethod" anywhere
        // in its name is excluded.
        if (p.equals("com.android.systemui")                            // system UI
                || p.equals("com.android.vpndialogs")                   // VPN consent
                || p.equals("com.android.settings")
                || p.equals("com.miui.securitycenter")                  // MIUI security center
                || p.startsWith("com.android.permissioncontroller")     // AOSP permission dialogs
                || p.startsWith("com.google.android.permissioncontroller")
                || p.equals("com.android.packageinstaller")             // install dialogs
                || p.equals("com.google.android.packageinstaller")
                || p.equals("com.android.intentresolver")               // app chooser
                || p.equals("android")
                || p.contains("launcher")                               // home screens
                || p.equals("com.miui.home")                            // MIUI launcher
                || p.equals("com.mi.android.globallauncher")            // MIUI global launcher
                || p.equals("com.google.android.apps.nexuslauncher")    // Pixel launcher
                || p.contains("inputmethod")                            // includes com.google.android.inputmethod.latin
                || p.contains(".keyboard")                              // keyboards
                || p.startsWith("com.touchtype.swiftkey")               // Microsoft SwiftKey family
                || p.equals("com.samsung.android.honeyboard")           // Samsung keyboard
                || p.startsWith("com.baidu.input")                      // Baidu
                || p.startsWith("com.sohu.inputmethod")                 // Sogou
                || p.equals("com.android.phone")                        // call screen
                || p.equals("com.android.server.telecom")               // telecom
                || p.equals("com.android.dialer")                       // AOSP dialer
                || p.equals("com.google.android.dialer")                // Google dialer
                || p.equals("com.android.incallui")                     // in-call screen
                || p.equals("com.samsung.android.dialer")               // Samsung dialer
                || p.equals("com.myairtelapp")                          // Airtel Thanks
                || p.equals("com.jio.myjio")                            // MyJio
                || p.startsWith("com.mventus.selfcare")                 // Vi self-care
                || p.equals("com.vodafone.vodafoneplay")
                || p.equals("com.miui.calculator")                      // calculators
                || p.equals("com.android.calculator2")
                || p.equals("com.google.android.calculator")
                || p.equals("com.sec.android.app.popupcalculator")
                || p.equals("com.coloros.calculator")
                || p.equals("com.oneplus.calculator")
                || p.equals("com.android.deskclock")                    // clocks
                || p.equals("com.google.android.deskclock")
                || p.equals("com.miui.bugreport")
                || p.equals("com.miui.miservice")
                || p.equals("com.miui.cleaner")                         // MIUI cleaner
                || p.equals("com.miui.cleanmaster")
                || p.equals("com.miui.weather2")
                || p.equals("com.miui.compass")
                || p.equals("com.miui.securityadd")
                || p.equals("com.miui.powerkeeper")
                || p.equals("com.miui.daemon")
                || p.equals("com.xiaomi.misettings")
                || p.equals("com.miui.guardprovider")
                || p.equals("com.miui.screenrecorder")
                || p.equals("com.android.stk")
                || p.equals("com.android.soundrecorder")
                || p.equals("com.android.bips")
                || p.equals("com.google.android.apps.wellbeing")        // Digital Wellbeing
                || p.equals("com.miui.freeform")) return true;

        return false;
    }

    /** True for a screen's highest-risk category — exempt from the daily cap. */
    public static boolean isSosLevel(String category) {
        // A null category is not SOS level, so it stays subject to the daily cap.
        return "self_harm".equals(category) || "grooming".equals(category);
    }

    /**
     * Alert cooldown: one alert per hour per (category, key) row; otherwise allowed
     * unless the day's count has reached the daily cap (not applied to SOS categories).
     */
    public static Verdict decide(String category, long nowMs, long lastAlertAtMs,
                                 String todayDay, String storedDay, int dayCount) {
        // A value of 0 means no alert has been stored. A stored time later than nowMs fails nowMs
        // >= lastAlertAtMs and is not treated as a duplicate.
        if (lastAlertAtMs > 0
                && nowMs >= lastAlertAtMs
                && nowMs - lastAlertAtMs < PER_APP_WINDOW_MS) {
            return Verdict.DUPLICATE_WITHIN_HOUR;
        }
        // Example: a count of 30 stored for an earlier day counts as 0 today and allows the alert.
        // A count of 30 stored for today gives DAILY_CAP for bullying but still allows self_harm.
        int effectiveDayCount = todayDay.equals(storedDay) ? dayCount : 0;
        if (!isSosLevel(category) && effectiveDayCount >= DAILY_CAP) {
            return Verdict.DAILY_CAP;
        }
        return Verdict.ALLOW;
    }

    /** A cooldown entry other than {@code currentKey} that is older than the hour window. */
    public static boolean isStaleEntry(String key, Object value, long nowMs, String currentKey) {
        // The comparison is strictly greater, so an entry exactly one hour old is kept. Non-Long
        // values such as the day string and the int count never match.
        return key != null && key.startsWith(KEY_LAST_PREFIX) && !key.equals(currentKey)
                && value instanceof Long && nowMs - (Long) value > PER_APP_WINDOW_MS;
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so callers from activities and services all read the same
        // preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Records a model hit for the class and returns the number of hits inside the window. */
    public static int recordModelHit(String modelClass, long nowMs) {
        if (modelClass == null) {
            // Hits with no class share the "?" bucket.
            modelClass = "?";
        }
        Deque<Long> hits = MODEL_HITS.get(modelClass);
        if (hits == null) {
            hits = new ArrayDeque<>();
            MODEL_HITS.put(modelClass, hits);
        }
        synchronized (hits) {
            hits.addLast(nowMs);
            // Example: hits at minutes 0 and 5, then a new hit at minute 12. The hit at minute 0
            // is 12 minutes old and dropped, the one at minute 5 stays, so 2 is returned.
            while (!hits.isEmpty() && nowMs - hits.peekFirst() > CORROBORATION_WINDOW_MS) {
                hits.removeFirst();
            }
            // Keeps at most 16 timestamps per class, so the returned count never exceeds 16.
            while (hits.size() > 16) {
                hits.removeFirst();
            }
            // Bound the map: keep only the current class once it grows too large
            if (MODEL_HITS.size() > 64) {
                // This drops every other class's history at once, so their corroboration counts
                // restart from zero.
                MODEL_HITS.keySet().retainAll(Collections.singleton(modelClass));
            }
            // The count includes the hit just added, so a class's first hit returns 1.
            return hits.size();
        }
    }

    /** Drops a reservation made by {@link #claim} without recording a cooldown. */
    public static void release(String category, String key) {
        // Without this call the row stays reserved, and every later claim on it returns
        // DUPLICATE_WITHIN_HOUR until commit runs.
        IN_FLIGHT.remove(rowKey(category, key));
    }

    public static String rowKey(String category, String key) {
        // All keyless alerts of a category share one cooldown row; for example ("bullying", null)
        // and ("bullying", "") both become "bullying|?".
        return (category == null ? "other" : category) + "|"
                + (key == null || key.isEmpty() ? "?" : key);
    }

    public static boolean modelMayAlert(float score, int recentHits, boolean force) {
        // Example: a score of 0.9 with one recent hit passes only when force is true, and with 2
        // hits it passes either way. A score of 0.84 fails even when forced.
        if (score < MODEL_PUSH_THRESHOLD) {
            return false;
        }
        return force || recentHits >= CORROBORATION_HITS;
    }

    /**
     * Static fields are initialized before any static method can run, so LOCK is already set when
     * claim or commit use it, even though it is declared last.
     */
    private static final Object LOCK = new Object();
}
