/*
 * Counts wrong Security PIN entries and enforces cooldowns, all in the SecurityLockPrefs
 * preferences. verifyPin checks the lockout, then validates and compares the entry, and calls
 * resetStrikes on success or recordFailedAttempt on failure; from the third strike that writes a
 * cooldown and calls sendBruteForceAlert. A cooldown is stored twice, as a wall-clock deadline and
 * as an elapsedRealtime deadline with its duration, and it holds while either is still running.
 * Alerts go to the child's securityAlerts node in Firebase Realtime Database, once per tier,
 * tracked by alertedTiers in memory and by pin_alert_tier_sent on disk.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.jalrenix.app.utils.CacheKeys;
import com.jalrenix.app.utils.ChildRemoteConfigFlags;
import com.jalrenix.app.utils.AutostartHelper;
import com.jalrenix.app.utils.ParentalControlUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public abstract class PinLockout {
    /**
     * Tiers claimed by an alert that is in flight or was sent in this process; a tier is taken out
     * again when no user is signed in or the write fails, so a later strike can retry.
     */
    public static final Set alertedTiers = Collections.synchronizedSet(new HashSet());

    /**
     * Returns milliseconds left on the elapsedRealtime cooldown, or 0 when none is stored; an
     * expired or exhausted cooldown also clears both elapsed keys, so later calls return 0 at
     * once.
     */
    public static long computeCooldownRemaining(SharedPreferences sharedPreferences) {
        long elapsedUntil = sharedPreferences.getLong("pin_cooldown_elapsed_until", 0L);
        long duration = sharedPreferences.getLong("pin_cooldown_duration", 0L);
        if (elapsedUntil <= 0 || duration <= 0) {
            return 0L;
        }
        long elapsedNow = SystemClock.elapsedRealtime();
        // The elapsed deadline lies further ahead than a whole cooldown (e.g. after a reboot): rebase it.
        if (elapsedUntil - duration > elapsedNow) {
            long wallUntil = sharedPreferences.getLong("pin_cooldown_until", 0L);
            long now = System.currentTimeMillis();
            // Cap the rebased cooldown by the wall-clock deadline unless the clock now reads
            // earlier than the cooldown's start; e.g. duration 300000 with wallUntil - now =
            // 120000 leaves 120000, and a wall deadline already passed gives 0.
            if (wallUntil > 0 && now >= wallUntil - duration) {
                duration = Math.max(0L, Math.min(duration, wallUntil - now));
            }
            if (duration <= 0) {
                sharedPreferences.edit().putLong("pin_cooldown_elapsed_until", 0L).putLong("pin_cooldown_duration", 0L).apply();
                return 0L;
            }
            // Restart the elapsed deadline from the current boot's clock and persist it, so the
            // next call no longer sees it as too far ahead.
            elapsedUntil = elapsedNow + duration;
            sharedPreferences.edit().putLong("pin_cooldown_elapsed_until", elapsedUntil).apply();
        }
        long remaining = elapsedUntil - elapsedNow;
        if (remaining <= 0) {
            sharedPreferences.edit().putLong("pin_cooldown_elapsed_until", 0L).putLong("pin_cooldown_duration", 0L).apply();
            return 0L;
        }
        return remaining;
    }

    public static long getCooldownRemaining(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SecurityLockPrefs", Context.MODE_PRIVATE);
        // The larger of the wall-clock and elapsed remainders wins, so moving the system clock
        // forward alone cannot end a cooldown early; negative results become 0.
        long max = Math.max(sharedPreferences.getLong("pin_cooldown_until", 0L) - System.currentTimeMillis(), computeCooldownRemaining(sharedPreferences));
        if (max > 0) {
            return max;
        }
        return 0L;
    }

    public static int getRemainingAttempts(Context context) {
        // Attempts left before the first cooldown: 0 strikes gives 3, and 3 or more strikes give 0
        // until resetStrikes runs.
        int remaining = 3 - context.getSharedPreferences("SecurityLockPrefs", Context.MODE_PRIVATE).getInt("pin_strikes", 0);
        if (remaining > 0) {
            return remaining;
        }
        return 0;
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, 64 characters long; %02x formats a Byte as
     * unsigned, so the byte 0xAB gives "ab". On any exception the input comes back unchanged.
     */
    public static String hashPin(String pin) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", Byte.valueOf(b)));
            }
            return sb.toString();
        } catch (Exception unused) {
            return pin;
        }
    }

    public static boolean isLockedOut(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SecurityLockPrefs", Context.MODE_PRIVATE);
        long cooldownUntil = sharedPreferences.getLong("pin_cooldown_until", 0L);
        long now = System.currentTimeMillis();
        if (now < cooldownUntil) {
            return true;
        }
        return computeCooldownRemaining(sharedPreferences) > 0;
    }

    public static void sendBruteForceAlert(final Context context, final int i) {
        final int tier;
        // Tier 1 covers 3 to 5 attempts, tier 2 covers six or more, and tier 0 covers fewer than
        // 3.
        if (i >= 6) {
            tier = 2;
        } else {
            tier = i >= 3 ? 1 : 0;
        }
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("SecurityLockPrefs", Context.MODE_PRIVATE);
            // Only a tier above the one in pin_alert_tier_sent is sent; e.g. with 1 recorded,
            // attempts 4 and 5 return here while attempt 6 goes on.
            if (!(tier != 0 && tier > sharedPreferences.getInt("pin_alert_tier_sent", 0))) {
                return;
            }
            Set set = alertedTiers;
            // set.add fails for a tier that is already claimed, so a repeat call for it in this
            // process writes nothing more.
            if (!set.add(Integer.valueOf(tier))) {
                return;
            }
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser == null) {
                set.remove(Integer.valueOf(tier));
                return;
            }
            final String uid = currentUser.getUid();
            final long now = System.currentTimeMillis();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd 'at' h:mm a", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            final String readableTime = simpleDateFormat.format(new Date(now));
            String lockSuffix = i >= 6 ? "Device locked for 30 minutes." : i >= 3 ? "Device locked for 5 minutes." : "";
            StringBuilder messageBuilder = new StringBuilder("🔒 ");
            messageBuilder.append(i);
            messageBuilder.append(" failed Security PIN attempts detected at ");
            messageBuilder.append(readableTime);
            messageBuilder.append(". ");
            messageBuilder.append(lockSuffix);
            final String message = messageBuilder.toString();
            HashMap alertData = new HashMap();
            alertData.put("type", "pin_brute_force");
            alertData.put("timestamp", Long.valueOf(now));
            alertData.put("serverTimestamp", ServerValue.TIMESTAMP);
            alertData.put("attempts", Integer.valueOf(i));
            alertData.put("readableTime", readableTime);
            alertData.put("message", message);
            DatabaseReference alertsReference = FirebaseDatabase.getInstance().getReference("users").child("childs").child(uid).child("securityAlerts");
            (ChildRemoteConfigFlags.isStableEventIdsEnabled() ? alertsReference.child(CacheKeys.buildKey(now, "pin_brute_force")) : alertsReference.push()).setValue(alertData).addOnSuccessListener(new PinAlertTierSentListener(sharedPreferences, tier)).addOnFailureListener(new WriteFailureListener(tier, 0));
            HashMap<String, Object> map = new HashMap<>();
            map.put("lastPinAttempts", Integer.valueOf(i));
            map.put("lastPinAttemptAt", Long.valueOf(now));
            map.put("lastPinAttemptReadable", readableTime);
            map.put("pinLocked", Boolean.TRUE);
            // The tamperStatus update is issued whether or not the alert write succeeds, and any
            // exception above is swallowed, so none reaches recordFailedAttempt.
            FirebaseDatabase.getInstance().getReference("users").child("childs").child(uid).child("tamperStatus").updateChildren(map);
        } catch (Exception unused) {
        }
    }

    /**
     * Strikes 1 and 2 are only counted. Strikes 3 to 5 set a 300000 ms (5 minute) cooldown and 6
     * or more set a 1800000 ms (30 minute) one, each strike restarting it from now; all keys are
     * written in one apply after the alert call.
     */
    public static void recordFailedAttempt(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SecurityLockPrefs", Context.MODE_PRIVATE);
        int strikes = sharedPreferences.getInt("pin_strikes", 0) + 1;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("pin_strikes", strikes);
        if (strikes >= 6) {
            editor.putLong("pin_cooldown_until", System.currentTimeMillis() + 1800000);
            editor.putLong("pin_cooldown_elapsed_until", SystemClock.elapsedRealtime() + 1800000);
            editor.putLong("pin_cooldown_duration", 1800000L);
            sendBruteForceAlert(context, strikes);
        } else if (strikes >= 3) {
            editor.putLong("pin_cooldown_until", System.currentTimeMillis() + 300000);
            editor.putLong("pin_cooldown_elapsed_until", SystemClock.elapsedRealtime() + 300000);
            editor.putLong("pin_cooldown_duration", 300000L);
            sendBruteForceAlert(context, strikes);
        }
        editor.apply();
    }

    public static void resetStrikes(Context context) {
        // Clears strikes, both cooldown deadlines and the recorded alert tier in one apply;
        // the in-memory alertedTiers are released too, so a later burst can alert again.
        context.getSharedPreferences("SecurityLockPrefs", Context.MODE_PRIVATE).edit().putInt("pin_strikes", 0).putLong("pin_cooldown_until", 0L).putLong("pin_cooldown_elapsed_until", 0L).putLong("pin_cooldown_duration", 0L).putInt("pin_alert_tier_sent", 0).apply();
        alertedTiers.clear();
    }

    /**
     * Order of checks: a running cooldown refuses without counting a strike, an empty stored PIN
     * refuses without counting, and any other failure counts one strike.
     */
    public static boolean verifyPin(Context context, String entered) {
        if (isLockedOut(context)) {
            return false;
        }
        String storedPin = ParentalControlUtils.getKidSafeString(context, "com.jalrenix.app.utils.SETTINGS_PIN", "");
        if (storedPin.isEmpty()) {
            storedPin = "";
        }
        if (storedPin.isEmpty()) {
            return false;
        }
        // A valid entry is 4 to 8 ASCII digits after trimming; null becomes empty, so it fails and
        // counts as a strike.
        String enteredPin = entered == null ? "" : entered.trim();
        boolean valid = true;
        if (enteredPin == null || enteredPin.length() < 4 || enteredPin.length() > 8) {
            valid = false;
        } else {
            int length = enteredPin.length();
            for (int i = 0; i < length; i++) {
                char c = enteredPin.charAt(i);
                if (c < '0' || c > '9') {
                    valid = false;
                    break;
                }
            }
        }
        if (!valid) {
            recordFailedAttempt(context);
            return false;
        }
        if (hashPin(enteredPin).equals(storedPin)) {
            resetStrikes(context);
            return true;
        }
        // A stored PIN that is already hashed, or is plain but differs from the entry, is a
        // failure.
        if (AutostartHelper.isSha256Hex(storedPin) || !enteredPin.equals(storedPin)) {
            recordFailedAttempt(context);
            return false;
        }
        // Legacy plain-text PIN matched: store it hashed from now on.
        ParentalControlUtils.putKidSafeString(context, "com.jalrenix.app.utils.SETTINGS_PIN", hashPin(storedPin));
        resetStrikes(context);
        return true;
    }
}
