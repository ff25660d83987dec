/*
 * The app's central static helper, shared by the parent and the child side.
 *
 * - The "kid-safe" store: one plain SharedPreferences file, "AppPrefs" (credential-encrypted
 *   storage, so it is readable only after the user has unlocked once; BootEnforcer waits for that
 *   before reading it). Every getKidSafe / putKidSafe / readKidSafeBoolean call reads and writes
 *   this one file, so a value written by one screen (APP_LANGUAGE, SETTINGS_PIN,
 *   CHILD_FIRST_LAUNCH, AUTO_LOGIN, EMAIL, ...) is what every other screen reads. The same file
 *   holds the flags other classes read directly (IS_PARENT, isLoggedIn, blockUninstall, ...).
 * - The child uid cache (kid-safe key CHILD_UID), reconciled with the signed-in Firebase user.
 * - The offline policy cache in device-protected storage ("child_policy_cache"), readable before
 *   the first unlock: the focus-mode and bedtime rules written by the main service, the bedtime
 *   lock message, the emergency contacts and the cached screen lock (keys screen_lock_locked,
 *   screen_lock_start_ms, screen_lock_end_ms, written by the main service when it applies a
 *   lock). loadSettings turns that cache into the PolicyRules the boot guards judge apps with.
 * - Device, account and lock-screen helpers: call buttons, the emergency dialer, the block-all
 *   VPN set-up, sign-out and logout, the in-app removal result, Xiaomi autostart state.
 */
package com.jalrenix.app.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Process;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.jalrenix.app.activities.CompletionListener;
import com.jalrenix.app.activities.LoginActivity;
import com.jalrenix.app.services.ContentFilteringVpnService;
import com.jalrenix.app.services.GeoFencingForegroundService;
import com.jalrenix.app.services.MainForegroundService;

import account.AccountDeleteHolder;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ParentalControlUtils {
    private static final String TAG = "ParentalControlUtils";

    /** The kid-safe store. */
    public static final String KID_SAFE_PREFS = "AppPrefs";
    /** Kid-safe key of the cached child uid. */
    public static final String KEY_CHILD_UID = "com.jalrenix.app.utils.CHILD_UID";
    /** Device-protected file of the offline policy cache. */
    public static final String POLICY_PREFS = "child_policy_cache";

    // ── Kid-safe store ─────────────────────────────────────────────────────────────────────

    public static SharedPreferences kidSafePrefs(Context context) {
        return context.getSharedPreferences(KID_SAFE_PREFS, Context.MODE_PRIVATE);
    }

    /** The stored string, or def when absent, of another type, or the store is unreadable (locked user). */
    public static String getKidSafeString(Context context, String key, String def) {
        try {
            return kidSafePrefs(context).getString(key, def);
        } catch (Throwable t) {
            return def;
        }
    }

    public static void putKidSafeString(Context context, String key, String value) {
        try {
            kidSafePrefs(context).edit().putString(key, value).apply();
        } catch (Throwable t) {
            Log.w(TAG, "kid-safe write failed for " + key + ": " + t.getMessage());
        }
    }

    public static boolean readKidSafeBoolean(Context context, String key, boolean def) {
        try {
            return kidSafePrefs(context).getBoolean(key, def);
        } catch (Throwable t) {
            return def;
        }
    }

    public static void putKidSafeBoolean(Context context, String key, boolean value) {
        try {
            kidSafePrefs(context).edit().putBoolean(key, value).apply();
        } catch (Throwable t) {
            Log.w(TAG, "kid-safe write failed for " + key + ": " + t.getMessage());
        }
    }

    /**
     * Forgets who was signed in on this phone: the cached child uid, the remembered log-in and the
     * parent/child marks, and any stored password. The e-mail and the auto-login choice stay, so
     * the log-in form can still be prefilled.
     */
    public static void clearCachedIdentity(Context context) {
        try {
            kidSafePrefs(context).edit()
                    .remove(KEY_CHILD_UID)
                    .remove("isLoggedIn")
                    .remove("userType")
                    .remove("IS_PARENT")
                    .remove("com.jalrenix.app.utils.PASSWORD")
                    .remove("PASSWORD_ENCRYPTED")
                    .apply();
        } catch (Throwable t) {
            Log.w(TAG, "identity clear failed: " + t.getMessage());
        }
    }

    /** True for a string with at least one non-blank character. */
    public static boolean isNonEmpty(String value) {
        return value != null && !value.trim().isEmpty();
    }

    // ── Child uid ──────────────────────────────────────────────────────────────────────────

    /** The cached child uid only (no Firebase call), or null. */
    public static String cachedChildUid(Context context) {
        String uid = getKidSafeString(context, KEY_CHILD_UID, null);
        return isNonEmpty(uid) ? uid : null;
    }

    /**
     * A signed-in uid wins and is cached when it differs from the cached one; with no signed-in uid
     * (null or empty) the cached uid is returned, or null.
     */
    public static String reconcileUid(Context context, String firebaseUid) {
        if (isNonEmpty(firebaseUid)) {
            if (!firebaseUid.equals(cachedChildUid(context))) {
                putKidSafeString(context, KEY_CHILD_UID, firebaseUid);
            }
            return firebaseUid;
        }
        return cachedChildUid(context);
    }

    /** The current child uid: the signed-in user's, else the cached one. */
    public static String resolveCurrentUid(Context context) {
        String uid = null;
        try {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) uid = user.getUid();
        } catch (Throwable ignored) {
            // Firebase not initialised yet (early boot): the cache answers.
        }
        return reconcileUid(context, uid);
    }

    // ── Offline policy cache (device-protected) ───────────────────────────────────────────

    public static SharedPreferences policyPrefs(Context context) {
        Context storage = context;
        if (Build.VERSION.SDK_INT >= 24) {
            Context dp = context.createDeviceProtectedStorageContext();
            if (dp != null) storage = dp;
        }
        return storage.getSharedPreferences(POLICY_PREFS, Context.MODE_PRIVATE);
    }

    /** Keeps the focus-mode rules for offline and early-boot use; allowedApps keys use '_' for '.'. */
    public static void cacheFocusModePolicy(Context context, boolean enabled, long endTime,
                                            boolean allowCalls, Map allowedApps, String schedulesJson) {
        try {
            JSONObject allowed = new JSONObject();
            if (allowedApps != null) {
                for (Map.Entry entry : (Iterable<Map.Entry>) allowedApps.entrySet()) {
                    if (entry.getKey() != null && Boolean.TRUE.equals(entry.getValue())) {
                        allowed.put(String.valueOf(entry.getKey()), true);
                    }
                }
            }
            policyPrefs(context).edit()
                    .putBoolean("focus_enabled", enabled)
                    .putLong("focus_end_time", endTime)
                    .putBoolean("focus_allow_calls", allowCalls)
                    .putString("focus_allowed_apps", allowed.toString())
                    .putString("focus_schedules", schedulesJson != null ? schedulesJson : "[]")
                    .putLong("focus_cached_at", System.currentTimeMillis())
                    .apply();
        } catch (Throwable t) {
            Log.w(TAG, "focus policy cache failed: " + t.getMessage());
        }
    }

    /** Keeps the bedtime rules and the emergency contacts ({name, phone} JSON array) for offline use. */
    public static void cacheBedtimePolicy(Context context, boolean enabled, String startTime,
                                          String endTime, Map days, String contactsJson,
                                          boolean includeDefaultServices, boolean disableIncomingCalls) {
        try {
            JSONObject dayFlags = new JSONObject();
            if (days != null) {
                for (Map.Entry entry : (Iterable<Map.Entry>) days.entrySet()) {
                    if (entry.getKey() != null) {
                        dayFlags.put(String.valueOf(entry.getKey()), Boolean.TRUE.equals(entry.getValue()));
                    }
                }
            }
            policyPrefs(context).edit()
                    .putBoolean("bedtime_enabled", enabled)
                    .putString("bedtime_start", startTime)
                    .putString("bedtime_end", endTime)
                    .putString("bedtime_days", dayFlags.toString())
                    .putString("emergency_contacts", contactsJson != null ? contactsJson : "[]")
                    .putBoolean("include_default_services", includeDefaultServices)
                    .putBoolean("disable_incoming_calls", disableIncomingCalls)
                    .putLong("bedtime_cached_at", System.currentTimeMillis())
                    .apply();
        } catch (Throwable t) {
            Log.w(TAG, "bedtime policy cache failed: " + t.getMessage());
        }
    }

    public static void setBedtimeLockMessage(Context context, String message) {
        try {
            policyPrefs(context).edit().putString("bedtime_lock_message", message != null ? message : "").apply();
        } catch (Throwable ignored) {}
    }

    /** The cached emergency contacts plus the parent account's phone, as a JSON array of {name, phone}. */
    public static String getEmergencyContacts(Context context) {
        String json = "[]";
        try {
            json = policyPrefs(context).getString("emergency_contacts", "[]");
        } catch (Throwable ignored) {}
        return ActivationGuard.withParentAccount(context, json);
    }

    // ── Screen lock (cached by the main service) ──────────────────────────────────────────

    public static boolean isScreenLocked(Context context) {
        try {
            return policyPrefs(context).getBoolean("screen_lock_locked", false);
        } catch (Throwable t) {
            return false;
        }
    }

    public static long getScreenLockStartMs(Context context) {
        try {
            return policyPrefs(context).getLong("screen_lock_start_ms", 0L);
        } catch (Throwable t) {
            return 0L;
        }
    }

    public static long getScreenLockEndMs(Context context) {
        try {
            return policyPrefs(context).getLong("screen_lock_end_ms", 0L);
        } catch (Throwable t) {
            return 0L;
        }
    }

    /** Caches the parent's screen lock (written by the main service when it applies one). */
    public static void cacheScreenLock(Context context, boolean locked, long startMs, long endMs) {
        try {
            policyPrefs(context).edit()
                    .putBoolean("screen_lock_locked", locked)
                    .putLong("screen_lock_start_ms", startMs)
                    .putLong("screen_lock_end_ms", endMs)
                    .apply();
        } catch (Throwable t) {
            Log.w(TAG, "screen lock cache failed: " + t.getMessage());
        }
    }

    /**
     * Whether a lock with this window holds at {@code now}. A lock with no window (both 0) holds
     * only when {@code openEnded}; otherwise a start of 0 means "from now on" and an end of 0
     * "until unlocked". Example: start 1000, end 5000: now 4999 is in effect, 5000 is not.
     */
    public static boolean isScreenLockInEffect(long startMs, long endMs, long now, boolean openEnded) {
        if (startMs <= 0L && endMs <= 0L) return openEnded;
        if (startMs > 0L && now < startMs) return false;
        return endMs <= 0L || now < endMs;
    }

    // ── Rules for the boot guards ─────────────────────────────────────────────────────────

    /** The rules built from the cached policy, or null when no policy was ever cached. */
    public static PolicyRules loadSettings(Context context) {
        SharedPreferences p;
        try {
            p = policyPrefs(context);
        } catch (Throwable t) {
            return null;
        }
        if (!p.contains("focus_enabled") && !p.contains("bedtime_enabled")) {
            return null;
        }
        return buildRules(context, p.getBoolean("include_default_services", true),
                p.getBoolean("focus_allow_calls", true));
    }

    public static PolicyRules buildRules(Context context, boolean includeDefaultServices, boolean callsAllowed) {
        PolicyRules rules = new PolicyRules();
        rules.ownPackage = context.getPackageName();
        rules.includeDefaultServices = includeDefaultServices;
        rules.callsAllowed = callsAllowed;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                String dialer = tm != null ? tm.getDefaultDialerPackage() : null;
                if (dialer != null) rules.callPackages.add(dialer);
            }
        } catch (Throwable ignored) {}
        try {
            String sms = Telephony.Sms.getDefaultSmsPackage(context);
            if (sms != null) rules.defaultServicePackages.add(sms);
        } catch (Throwable ignored) {}
        return rules;
    }

    /** Package-level check: true when {@code pkg} is never blocked (this app, phone and system parts). */
    public static boolean isAllowed(PolicyRules rules, String pkg) {
        if (rules == null || pkg == null) return false;
        return pkg.equals(rules.ownPackage) || PolicyRules.EXEMPT_PACKAGES.contains(pkg);
    }

    /**
     * Screen-level check: true for emergency and in-call screens, for call apps when
     * {@code includeCalls} and the policy allow calls, and for the default services (messages,
     * contacts, clock) when the policy includes them.
     */
    public static boolean isExempt(PolicyRules rules, String pkg, String cls, boolean includeCalls) {
        if (rules == null || pkg == null) return false;
        if (PolicyRules.isEmergencyScreen(cls) || PolicyRules.isInCallScreen(cls)) return true;
        if (includeCalls && rules.callsAllowed && rules.isCallPackage(pkg)) return true;
        return rules.includeDefaultServices && rules.isDefaultServicePackage(pkg);
    }

    /** Always-allowed surfaces: this app, phone and system parts, emergency screens. */
    public static boolean isActivityAllowedInContext(Context context, String pkg, String cls) {
        if (pkg == null) return false;
        PolicyRules rules = buildRules(context, false, false);
        return isAllowed(rules, pkg) || PolicyRules.isEmergencyScreen(cls);
    }

    /** Call surfaces: the dialer / in-call apps and any in-call screen. */
    public static boolean isCallerPermitted(Context context, String pkg, String cls) {
        if (pkg == null) return false;
        PolicyRules rules = buildRules(context, false, true);
        return rules.isCallPackage(pkg) || PolicyRules.isInCallScreen(cls);
    }

    // ── Protection flags and in-app removal ───────────────────────────────────────────────

    /**
     * Ends an in-app removal window that did not end in an uninstall: puts blockUninstall and
     * blockFactoryReset back to the values saved when the window opened (both in AppPrefs and in
     * the boot prefs), re-applies the device-owner layers and arms the device-admin re-arm watcher.
     */
    public static void restoreProtectionFlags(Context context, String reason) {
        try {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            SharedPreferences ap = kidSafePrefs(app);
            boolean blockUninstall = ap.getBoolean("inAppRemovalPrevBlockUninstall", true);
            boolean blockFactoryReset = ap.getBoolean("inAppRemovalPrevBlockFactoryReset", true);
            ap.edit()
                    .putBoolean("blockUninstall", blockUninstall)
                    .putBoolean("blockFactoryReset", blockFactoryReset)
                    .remove("inAppRemovalUntil")
                    .remove("inAppRemovalPrevBlockUninstall")
                    .remove("inAppRemovalPrevBlockFactoryReset")
                    .commit();
            AutostartHelper.setBlockUninstall(app, blockUninstall);
            AutostartHelper.setBlockFactoryReset(app, blockFactoryReset);
            if (blockUninstall) {
                PauseHoldManager.applyDeviceOwnerPolicies(app);
                ActivationGuard.armAdminRearm(System.currentTimeMillis(), app);
            }
            Log.w("InAppRemoval", "protection restored (" + reason + "): blockUninstall="
                    + blockUninstall + " blockFactoryReset=" + blockFactoryReset);
        } catch (Throwable t) {
            Log.w("InAppRemoval", "restore failed: " + t.getMessage());
        }
    }

    /** The uninstaller came back (request 4711) with the app still installed: the removal is over. */
    public static void handleUninstallResult(Activity activity, int resultCode) {
        if (activity == null) return;
        restoreProtectionFlags(activity, "the uninstaller returned " + resultCode + " with the app still installed");
    }

    /** Mirrors the protection switch into the device-protected boot prefs. */
    public static void setProtectionEnabled(Context context, boolean enabled) {
        AutostartHelper.setBlockUninstall(context, enabled);
        AutostartHelper.setBlockFactoryReset(context, enabled);
    }

    /** After the user unlocks: refreshes the boot copy of the settings and runs the boot enforcement. */
    public static void earlyBootStart(Context context, String reason) {
        if (context == null) return;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (readKidSafeBoolean(app, "IS_PARENT", false)) return;
        if (resolveCurrentUid(app) == null) return;
        AutostartHelper.cacheBootConfig(app);
        BootEnforcer.requestEnforce(app, reason);
        Log.w(TAG, "early boot start (" + reason + ")");
    }

    // ── Devices ───────────────────────────────────────────────────────────────────────────

    public static boolean isXiaomiFamilyDevice() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        return m.equals("xiaomi") || m.equals("redmi") || m.equals("poco");
    }

    /**
     * MIUI's autostart permission (app op 10008): 1 on, 0 off, -1 unknown (not a Xiaomi-family
     * device, or the op cannot be read).
     */
    public static int getAutoStartState(Context context) {
        if (!isXiaomiFamilyDevice() || context == null) return -1;
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (ops == null) return -1;
            java.lang.reflect.Method check = AppOpsManager.class.getMethod(
                    "checkOpNoThrow", int.class, int.class, String.class);
            int mode = (Integer) check.invoke(ops, 10008, Process.myUid(), context.getPackageName());
            if (mode == AppOpsManager.MODE_ALLOWED) return 1;
            if (mode == AppOpsManager.MODE_IGNORED || mode == AppOpsManager.MODE_ERRORED) return 0;
            return -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Opens the emergency dialer, falling back to the dialer with 112 filled in. */
    public static void openEmergencyDialer(Context context) {
        if (context == null) return;
        try {
            Intent emergency = new Intent("com.android.phone.EmergencyDialer.DIAL");
            emergency.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(emergency);
        } catch (Throwable t) {
            try {
                Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112"));
                dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dial);
            } catch (Throwable t2) {
                Log.w(TAG, "no dialer could be opened: " + t2.getMessage());
            }
        }
    }

    /**
     * Fills a lock or block screen with call-only buttons: the emergency dialer, then up to five
     * saved contacts (parents first in the saved order, duplicates by number skipped). A call
     * opens the dialer with the number and then runs {@code onLeave}, if any, to leave the screen.
     */
    public static void populateCallButtons(Activity activity, LinearLayout container, final Runnable onLeave) {
        if (activity == null || container == null) return;
        container.removeAllViews();
        final Context app = activity.getApplicationContext();
        AutostartHelper.addSosButton(activity, container, "🆘  Emergency call", Color.parseColor("#DC2626"),
                () -> {
                    openEmergencyDialer(activity);
                    if (onLeave != null) onLeave.run();
                });
        HashSet<String> seen = new HashSet<>();
        int added = 0;
        try {
            JSONArray contacts = new JSONArray(getEmergencyContacts(app));
            for (int i = 0; i < contacts.length() && added < 5; i++) {
                JSONObject contact = contacts.optJSONObject(i);
                if (contact == null) continue;
                final String phone = contact.optString("phone", "").trim();
                String digits = ContactPhones.last10Digits(phone);
                if (digits.length() < 3 || !seen.add(digits)) continue;
                String name = contact.optString("name", "").trim();
                if (name.isEmpty()) name = "Parent";
                AutostartHelper.addSosButton(activity, container, "📞  Call " + name, Color.parseColor("#16A34A"),
                        () -> {
                            try {
                                Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                                dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(dial);
                            } catch (Throwable t) {
                                Log.w(TAG, "dial failed: " + t.getMessage());
                            }
                            if (onLeave != null) onLeave.run();
                        });
                added++;
            }
        } catch (Throwable t) {
            Log.w(TAG, "contact buttons skipped: " + t.getMessage());
        }
    }

    // ── VPN ───────────────────────────────────────────────────────────────────────────────

    /**
     * Sets up a tunnel that takes all IPv4 and IPv6 traffic and drops it, with this app left
     * outside so it can still reach the network to recover. Throws when the app cannot be
     * excluded, so a caller never establishes a tunnel that would cut itself off.
     */
    public static void configureBlockAllVpn(VpnService.Builder builder, String ownPackage)
            throws PackageManager.NameNotFoundException {
        builder.setSession("BlockAllVpn");
        builder.addAddress("10.0.0.2", 32);
        builder.addRoute("0.0.0.0", 0);
        try {
            builder.addAddress("fd00:1:fd00:1:fd00:1:fd00:1", 128);
            builder.addRoute("::", 0);
        } catch (IllegalArgumentException ignored) {
            // No IPv6 on this device: IPv4 alone is blocked.
        }
        builder.addDisallowedApplication(ownPackage);
    }

    /**
     * Collapses browsing-history rows ({domain, blocked, timestamp[, category]}) to one entry per
     * domain, keyed by the Firebase-safe domain; the newest row's blocked and timestamp win and a
     * category, once seen, is kept. Rows without a usable domain are skipped; order follows first
     * appearance.
     */
    public static LinkedHashMap aggregateHistory(List rows) {
        LinkedHashMap<String, AggregatedHistoryEntry> out = new LinkedHashMap<>();
        if (rows == null) return out;
        for (Object item : rows) {
            if (!(item instanceof Map)) continue;
            Map row = (Map) item;
            Object rawDomain = row.get("domain");
            if (!(rawDomain instanceof String)) continue;
            String domain = (String) rawDomain;
            String key = AutostartHelper.sanitizeFirebaseKey(domain);
            if (key == null) continue;
            long ts = row.get("timestamp") instanceof Number ? ((Number) row.get("timestamp")).longValue() : 0L;
            boolean blocked = Boolean.TRUE.equals(row.get("blocked"));
            Object rawCategory = row.get("category");
            String category = rawCategory instanceof String ? (String) rawCategory : null;
            AggregatedHistoryEntry entry = out.get(key);
            if (entry == null) {
                out.put(key, new AggregatedHistoryEntry(domain, blocked, ts, category));
            } else {
                if (ts >= entry.timestamp) {
                    entry.timestamp = ts;
                    entry.blocked = blocked;
                }
                if (category != null) entry.category = category;
            }
        }
        return out;
    }

    // ── Account ───────────────────────────────────────────────────────────────────────────

    /** Signs out, forgets the cached identity and returns to the log-in screen in a new task. */
    public static void signOutAndReset(Context context) {
        if (context == null) return;
        try {
            FirebaseAuth.getInstance().signOut();
        } catch (Throwable t) {
            Log.w(TAG, "sign-out failed: " + t.getMessage());
        }
        clearCachedIdentity(context);
        Intent login = new Intent(context, LoginActivity.class);
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(login);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /** The child's logout (after the parent PIN): stops the protection services, then signs out. */
    public static void logout(Activity activity) {
        if (activity == null) return;
        stopServices(activity);
        signOutAndReset(activity);
    }

    /** Stops the child's services and guards in this process and marks them stopped in the cache. */
    public static void stopServices(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            app.stopService(new Intent(app, MainForegroundService.class));
        } catch (Throwable t) {
            Log.w(TAG, "main service stop failed: " + t.getMessage());
        }
        try {
            app.stopService(new Intent(app, GeoFencingForegroundService.class));
        } catch (Throwable ignored) {}
        try {
            Intent stop = new Intent(app, ContentFilteringVpnService.class);
            stop.setAction("com.jalrenix.app.services.STOP");
            app.startService(stop);
        } catch (Throwable t) {
            Log.w(TAG, "VPN stop failed: " + t.getMessage());
        }
        ForeignVpnGuard.stop();
        BootLockGuard.stop("services stopped");
        AutostartHelper.setVpnDeathWatch(app, false);
        try {
            app.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE).edit()
                    .putBoolean("mainServiceRunning", false)
                    .putBoolean("vpnServiceRunning", false)
                    .apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Deletes the signed-in account, once DeleteAccountDialog has checked the typed password (its
     * hosts, ParentSignedInActivity and ChildDetailsActivity, call this from onChildNameChanged
     * with that password). The account's node is looked up by e-mail, under parents and then under
     * childs (UserLookupListener, FirebaseValueHandler 11), and removed; its uploaded image is
     * deleted and the account itself is deleted after signing in again with the password
     * (deleteUploadedFile, reauthenticateUser).
     */
    public static void removeParentLink(Context context, final String password) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || password == null) return;
        DatabaseReference users = FirebaseDatabase.getInstance().getReference("users");
        users.child("parents").orderByChild("email").equalTo(user.getEmail())
                .addListenerForSingleValueEvent(new UserLookupListener(user.getEmail(), password, context, users, user));
    }

    /**
     * Account deletion, first step: deletes the uploaded profile image (nothing for the
     * "default" image or a blank url), then re-authenticates the user with the given e-mail and
     * password (see reauthenticateUser).
     */
    public static void deleteUploadedFile(Context context, String url, String email, String password) {
        if (url == null || url.trim().isEmpty() || "default".equals(url)) {
            reauthenticateUser(context, email, password);
            return;
        }
        try {
            FirebaseStorage.getInstance().getReferenceFromUrl(url).delete()
                    .addOnSuccessListener(new PersistSuccessListener(context, email, password))
                    .addOnFailureListener(e -> {
                        Log.w(TAG, "profile image delete failed: " + e.getMessage());
                        reauthenticateUser(context, email, password);
                    });
        } catch (Throwable t) {
            Log.w(TAG, "profile image delete failed: " + t.getMessage());
            reauthenticateUser(context, email, password);
        }
    }

    /**
     * Account deletion, last step: signs the user in again with e-mail and password (deleting an
     * account needs a fresh log-in), then deletes the account; CompletionListener's account-deleted
     * case tells the user and opens the log-in screen.
     */
    public static void reauthenticateUser(final Context context, final String email, String password) {
        if (!isNonEmpty(email) || password == null || password.isEmpty()) return;
        try {
            FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                    .addOnSuccessListener(result -> result.getUser().delete().addOnCompleteListener(
                            new CompletionListener(new AccountDeleteHolder(context, email, 4), 4)))
                    .addOnFailureListener(e -> Log.w(TAG, "re-authentication failed: " + e.getMessage()));
        } catch (Throwable t) {
            Log.w(TAG, "re-authentication failed: " + t.getMessage());
        }
    }
}
