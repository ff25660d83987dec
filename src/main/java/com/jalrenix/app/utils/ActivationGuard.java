/*
 * Keeps the process-wide state for three jobs: getting device admin back after it was switched
 * off, showing and removing a boot-time overlay cover, and caching the parent account's contact.
 * Re-arm runs in order: armAdminRearm marks in AppPrefs that admin went off,
 * openDeviceAdminActivation opens the system activation screen and starts a timed pass that
 * isAuthorizedRearmReturn checks, and onRearmResult or a delayed RequestActionListener closes it
 * through endAdminRearm. The boot cover lives on one HandlerThread that bootHandler creates
 * lazily. The parent's contact is read from the parent_account_phone preferences into static
 * fields, refetched at most every six hours, and merged into shared contact JSON by
 * withParentAccount.
 */
package com.jalrenix.app.utils;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.jalrenix.app.activities.ConfirmDialogClickListener;
import com.jalrenix.app.broadcasts.AdminReceiver;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.services.BackgroundTask;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import account.ParentRefreshCallback;
import boot.BootStepTask;
import app.dialogs.PasswordValidationDialog;
import app.guard.LockGuardTask;
import logging.AppLog;

public abstract class ActivationGuard {
    /**
     * Six hours in milliseconds (6 × 60 × 60 × 1000 = 21,600,000); a stored fetchedAt younger than
     * this makes refreshParentAccountPhone skip the network fetch.
     */
    private static final long REFRESH_INTERVAL_MS = 6L * 60 * 60 * 1000L;

    /**
     * Set just before fetchParentContact starts; refreshParentAccountPhone treats it as in flight
     * only for 60 s after sParentRefreshStartedAtMs, so a flag left set blocks new fetches for at
     * most a minute.
     */
    public static volatile boolean sParentRefreshRunning = false;

    public static volatile long sParentRefreshStartedAtMs = 0;

    /**
     * Length of the re-arm pass: isAuthorizedRearmReturn rejects returns more than 45 s after
     * sReArmSinceMs, and the RequestActionListener is posted with the same delay.
     */
    static final long REARM_LEASE_MS = 45_000;

    /**
     * elapsedRealtime when the pass opened, or 0 when no pass is open; endAdminRearm returns at
     * once while it is 0.
     */
    public static volatile long sReArmSinceMs = 0;

    /**
     * Package that resolved ACTION_ADD_DEVICE_ADMIN; it is the only package
     * isAuthorizedRearmReturn accepts.
     */
    public static volatile String sReArmEntrantPackage = null;

    /**
     * Held weakly so an open pass does not keep the activity alive.
     */
    public static volatile WeakReference<Activity> sReArmOriginActivity = null;

    /**
     * Bumped on each openDeviceAdminActivation; each delayed RequestActionListener receives the
     * value that was current when it was posted.
     */
    public static int sReArmRequestCode = 0;

    /**
     * Created lazily on the main looper by openDeviceAdminActivation.
     */
    public static Handler sMainHandler = null;

    public static boolean sEnabled = true;

    /**
     * Filled from the parent_account_phone preferences; while it is null, loadParentAccount reads
     * the preferences, and after that it does not read them again.
     */
    public static volatile String sParentPhone = null;

    public static volatile String sParentName;

    /**
     * Posted on and removed from the boot handler; removeBootCover cancels any pending run before
     * it takes the view down.
     */
    public static final LockGuardTask sCoverRemover =
            new LockGuardTask(3);

    public static String sCoverReason = "";

    /**
     * Reports admin as active when there is no DevicePolicyManager or when anything throws, so
     * armAdminRearm and openDeviceAdminActivation then do nothing.
     */
    public static boolean isAdminActive(Context ctx) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager)
                    ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) return true;
            return dpm.isAdminActive(
                    new ComponentName(ctx, AdminReceiver.class));
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Writes only while admin is off: stores nowMs as adminRearmSince and resets adminRearmAlerted
     * in AppPrefs. commit() writes synchronously, so the mark is on disk when the method returns.
     */
    public static void armAdminRearm(long nowMs, Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            if (isAdminActive(app)) {
                return;
            }
            SharedPreferences p = app.getSharedPreferences(
                    "AppPrefs", Context.MODE_PRIVATE);
            p.edit().putLong("adminRearmSince", nowMs)
                    .putBoolean("adminRearmAlerted", false)
                    .commit();
            Log.w("AdminRearm", "re-arm watcher ARMED: device admin is off after a cancelled in-app removal (parent alert after 5 min if it is not back)");
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("arm failed: "), "AdminRearm");
        }
    }

    /**
     * Returns at once when no pass is open; otherwise it clears the start time, entrant package
     * and origin activity together, so a second call does nothing.
     */
    public static void endAdminRearm(String reason) {
        if (sReArmSinceMs == 0) return;
        sReArmSinceMs = 0;
        sReArmEntrantPackage = null;
        sReArmOriginActivity = null;
        AppLog.logJoined("re-arm pass ended: ", reason,
                " — the uninstall guard covers the activation screen again", "AdminRearm");
    }

    /**
     * Runs the lookup on a new thread named getParentContact; with no signed-in user the callback
     * gets onError at once on the caller's thread.
     */
    public static void fetchParentContact(ResultCallback callback) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            callback.onError("no signed-in user");
            return;
        }
        Thread t = new Thread(
                new BackgroundTask(9, user, callback),
                "getParentContact");
        t.start();
    }

    /**
     * Returns null for a missing, JSON null or blank field; other values are turned into strings
     * and trimmed, e.g. a number 42 becomes "42" and "  x " becomes "x".
     */
    public static String optTrimmedString(JSONObject o, String field) {
        if (!o.has(field) || o.isNull(field)) return null;
        Object v = o.opt(field);
        if (v == null) return null;
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? null : s;
    }

    // Lets through only the resolved activation screen, and only while the re-arm pass is open.
    public static boolean isAuthorizedRearmReturn(String returnedPackage,
                                                  String windowPackage,
                                                  String topClassName) {
        // Reads the volatile once, so the checks below all use the same start time even if
        // endAdminRearm runs meanwhile.
        long since = sReArmSinceMs;
        if (since == 0) return false;
        long now = SystemClock.elapsedRealtime();
        String entrant = sReArmEntrantPackage;
        // Example: a pass opened at 10,000 ms accepts a return at 40,000 ms (30 s in) and rejects
        // one at 56,000 ms (46 s). The package must match both the resolved entrant and the
        // current window, and the top class must be the activation screen; now >= since rejects a
        // start time in the future.
        return since > 0
                && now >= since
                && (now - since) <= REARM_LEASE_MS
                && returnedPackage != null
                && !returnedPackage.isEmpty()
                && returnedPackage.equals(entrant)
                && returnedPackage.equals(windowPackage)
                && AutostartHelper.isDeviceAdminAddActivity(topClassName);
    }

    public static Handler sBootHandler = null;

    public static HandlerThread sBootThread = null;

    public static volatile HomeKeyBlockerLayout sBootCover = null;

    public static volatile int sBootCoverState = 0;

    public static long sBootCoverShownAtMs = 0;

    /**
     * Synchronized, so concurrent first calls create only one thread; the thread is never quit
     * here, and every later post runs on the same looper at display priority.
     */
    public static synchronized Handler bootHandler() {
        if (sBootHandler == null) {
            HandlerThread ht = new HandlerThread(
                    "js-boot-cover",
                    android.os.Process.THREAD_PRIORITY_DISPLAY);
            ht.start();
            sBootThread = ht;
            sBootHandler = new Handler(ht.getLooper());
        }
        return sBootHandler;
    }

    /**
     * Swallows every error, so a failed post never reaches the caller.
     */
    public static void postOnBootHandler(int mode, String reason) {
        try {
            bootHandler().post(new BootStepTask(mode, reason));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing when ctx is null or, on API 23 and later, when overlays are not permitted; the
     * window itself is added later by BootCoverTask on the boot thread.
     */
    public static void showBootCover(Context ctx, int backendState,
                                     String status, boolean networkLocked) {
        if (ctx == null) {
            return;
        }
        // Switches to the application context, so the queued task holds no activity.
        if (ctx.getApplicationContext() != null) {
            ctx = ctx.getApplicationContext();
        }
        try {
            // The cover is a system overlay; without the permission it cannot be shown.
            if (Build.VERSION.SDK_INT >= 23
                    && !Settings.canDrawOverlays(ctx)) {
                return;
            }
            bootHandler().post(new BootCoverTask(
                    ctx, backendState, status, networkLocked));
        } catch (Throwable t) {
        }
    }

    /**
     * Runs on the caller's thread. Clearing sBootCover first makes a second call return at once;
     * then it cancels the pending sCoverRemover, removes the view immediately, logs how long it
     * was up (elapsedRealtime minus sBootCoverShownAtMs) and resets the state and reason.
     */
    public static void removeBootCover(String reason) {
        final HomeKeyBlockerLayout v = sBootCover;
        if (v == null) {
            return;
        }
        sBootCover = null;
        bootHandler().removeCallbacks(sCoverRemover);
        try {
            WindowManager wm = (WindowManager)
                    v.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) wm.removeViewImmediate(v);
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("cover remove failed: "), "BootCover");
        }
        long shownMs = SystemClock.elapsedRealtime() - sBootCoverShownAtMs;
        Log.w("BootCover", androidx.activity.result.LogAndTextHelpers.builderOf("cover down (", reason, ") after ")
                .append(shownMs).append(" ms").toString());
        sBootCoverState = 0;
        sCoverReason = "";
    }

    // Appends the parent account's phone to the contact list unless it is already listed.
    public static String withParentAccount(Context ctx, String sharedJson) {
        // loadParentAccount reads only while sParentPhone is null, so the second call does nothing
        // once the first has loaded.
        loadParentAccount(ctx);
        String phone = sParentPhone != null ? sParentPhone : "";
        loadParentAccount(ctx);
        String name = sParentName != null ? sParentName : "";
        // Null or blank input is treated as an empty array.
        String json = (sharedJson != null && !sharedJson.trim().isEmpty())
                ? sharedJson : "[]";

        // Appends only when the phone has at least 3 digits and findParentName finds no match in
        // the list; e.g. a phone of "12" is never added.
        if (ContactPhones.digitsOnly(phone).length() >= 3
                && ContactPhones.findParentName(phone, json) == null) {
            try {
                JSONArray arr;
                // Input that does not parse is replaced by a new array holding only the parent
                // entry, so the original text is dropped.
                try {
                    arr = new JSONArray(json);
                } catch (Exception parse) {
                    arr = new JSONArray();
                }
                JSONObject contact = new JSONObject();
                contact.put("name", name == null || name.trim().isEmpty()
                        ? "Parent" : name.trim());
                contact.put("phone", phone.trim());
                contact.put("source", "parentAccount");
                arr.put(contact);
                // json is replaced only once the array is built; any exception leaves the input to
                // be returned as it was.
                json = arr.toString();
            } catch (Exception ignored) {
            }
        }
        return json;
    }

    /**
     * Expects an object whose result member is an object; a blank body, a null or non-object
     * result, or malformed JSON gives null. Every field goes through optTrimmedString, so blank
     * values become null.
     */
    public static ClipPayload parseParentAccount(String body) {
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(body.trim());
            if (root.isNull("result")) {
                return null;
            }
            JSONObject r = root.optJSONObject("result");
            if (r == null) {
                return null;
            }
            return new ClipPayload(
                    optTrimmedString(r, "parentUid"),
                    optTrimmedString(r, "phoneNumber"),
                    optTrimmedString(r, "name"));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns early when a fetch is in flight, when fetchedAt is under six hours old, or when no
     * user is signed in. Example: fetched at T, a call at T+5 h returns and one at T+7 h fetches;
     * a fetchedAt of 0 or in the future counts as stale.
     */
    public static void refreshParentAccountPhone(Context ctx) {
        if (ctx == null) return;
        // A fetch started within the last minute is still considered in flight.
        if (sParentRefreshRunning
                && System.currentTimeMillis() - sParentRefreshStartedAtMs
                < 60_000L) {
            return;
        }
        Context app = ctx.getApplicationContext();
        try {
            // Fills the static cache from preferences before any network step.
            loadParentAccount(app);

            long fetchedAtMs = app.getApplicationContext()
                    .getSharedPreferences("parent_account_phone", Context.MODE_PRIVATE)
                    .getLong("fetchedAt", 0L);
            long nowMs = System.currentTimeMillis();
            boolean fresh = fetchedAtMs > 0L
                    && nowMs >= fetchedAtMs
                    && (nowMs - fetchedAtMs) < REFRESH_INTERVAL_MS;
            if (fresh) {
                return;
            }
            FirebaseUser user =
                    FirebaseAuth.getInstance().getCurrentUser();
            if (user == null) return;
            // The flag and start time are set before the thread starts, so a second call in the
            // same minute returns early.
            sParentRefreshRunning = true;
            sParentRefreshStartedAtMs = nowMs;
            fetchParentContact(new ParentRefreshCallback(app, 0));
        } catch (Exception e) {
            // Clears the flag only when starting the fetch throws.
            sParentRefreshRunning = false;
            androidx.activity.result.LogAndTextHelpers.logStepFailure(e, new StringBuilder("refresh failed: "), "ParentAccountPhone");
        }
    }

    /**
     * Loads once per process: on a read failure both fields become empty strings, which also stops
     * later retries.
     */
    public static void loadParentAccount(Context ctx) {
        if (sParentPhone != null || ctx == null) return;
        try {
            SharedPreferences p = ctx.getApplicationContext()
                    .getSharedPreferences("parent_account_phone", Context.MODE_PRIVATE);
            sParentName  = p.getString("name", "");
            sParentPhone = p.getString("phone", "");
        } catch (Exception ignored) {
            sParentPhone = "";
            sParentName  = "";
        }
    }

    /**
     * The ADMIN_REARM_PIN tag keeps at most one dialog shown; it is made non-cancelable, so back
     * presses and outside taps do not dismiss it.
     */
    public static void showRearmPinDialog(AppCompatActivity activity) {
        try {
            FragmentManager fm =
                    activity.getSupportFragmentManager();
            if (fm.findFragmentByTag("ADMIN_REARM_PIN") != null) return;
            PasswordValidationDialog dialog =
                    new PasswordValidationDialog();
            dialog.setCancelable(false);
            dialog.show(fm, "ADMIN_REARM_PIN");
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("re-arm PIN dialog could not show: "), "AdminRearm");
        }
    }

    /**
     * Returns false when the fragment manager cannot be reached.
     */
    public static boolean hasRearmPinDialog(FragmentActivity activity) {
        try {
            return activity.getSupportFragmentManager()
                    .findFragmentByTag("ADMIN_REARM_PIN") != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Builds and shows a dialog from the rearm_admin strings, and its confirm button runs onSave
     * through ConfirmDialogClickListener; the shown dialog is returned so the caller can dismiss
     * it.
     */
    public static AlertDialog showRearmAdminDialog(
            final Activity activity, final Runnable onSave) {
        AlertDialog.Builder b =
                new AlertDialog.Builder(activity);
        b.setTitle(
                R.string.rearm_admin_title);
        b.setMessage(
                R.string.rearm_admin_msg);
        b.setPositiveButton(R.string.rearm_admin_btn,
                new ConfirmDialogClickListener(onSave, 2));
        b.setNegativeButton(
                R.string.rearm_admin_later, null);
        AlertDialog dlg = b.create();
        dlg.show();
        return dlg;
    }

    /**
     * Closes the pass before checking admin, so no later return is let through, whatever the
     * result; then it logs whether admin is active again.
     */
    public static void onRearmResult(Activity activity, int requestCode) {
        endAdminRearm("the activation screen returned " + requestCode);
        boolean activeNow = activity != null
                && isAdminActive(activity.getApplicationContext());
        AppLog.logAppended(new StringBuilder("re-arm prompt returned ").append(requestCode)
                        .append(" — device admin "),
                activeNow ? "ACTIVE again"
                        : "still OFF (the parent is alerted once after 5 min if it stays off)",
                "AdminRearm");
    }

    /**
     * Returns false without opening anything when activity is null, admin is already active or the
     * start throws. On success the pass is open, and a RequestActionListener is posted on the main
     * thread REARM_LEASE_MS later.
     */
    public static boolean openDeviceAdminActivation(Activity activity, int requestCode) {
        if (activity == null) return false;
        Context c = activity.getApplicationContext();
        if (isAdminActive(c)) {
            Log.w("AdminRearm", "re-arm: device admin is already active — nothing to open");
            return false;
        }
        Intent add = new Intent(
                DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        add.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                new ComponentName(activity, AdminReceiver.class));
        add.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                activity.getString(R.string.device_admin_description));
        // The package that hosts the activation screen is the only one let through during the pass.
        String entrant;
        // Falls back to com.android.settings when nothing resolves or the lookup throws.
        try {
            ResolveInfo ri = activity.getPackageManager()
                    .resolveActivity(add, 0);
            entrant = (ri != null && ri.activityInfo != null
                    && ri.activityInfo.packageName != null
                    && !ri.activityInfo.packageName.isEmpty())
                    ? ri.activityInfo.packageName
                    : "com.android.settings";
        } catch (Throwable t) {
            entrant = "com.android.settings";
        }
        // The new generation is handed to the delayed listener posted below.
        final int gen = ++sReArmRequestCode;

        // Origin and entrant are set before sReArmSinceMs, and all three before
        // startActivityForResult. A nonzero start time therefore always comes with its entrant,
        // and the screen is already allowed when it appears.
        sReArmOriginActivity = new WeakReference<>(activity);
        sReArmEntrantPackage = entrant;
        sReArmSinceMs = SystemClock.elapsedRealtime();
        AppLog.logJoined("re-arm: parent PIN verified in the app's own dialog — opening Android's activation screen once; the uninstall guard lets ONLY that screen (",
                entrant, "/DeviceAdminAdd) through until it returns (closed after 45 s)", "AdminRearm");

        try {
            activity.startActivityForResult(add, requestCode);
        } catch (Throwable t) {
            endAdminRearm("the activation screen could not start ("
                    + t.getClass().getSimpleName() + ")");
            return false;
        }
        final WeakReference<Activity> origin = new WeakReference<>(activity);
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        sMainHandler.postDelayed(new ActivityFinisher(gen, origin, requestCode),
                REARM_LEASE_MS);
        return true;
    }

    /**
     * True while the device-owner layer blocks uninstalling this app (PauseHoldManager's
     * setUninstallBlocked); then an in-app removal needs the screen-lock approval first.
     */
    public static boolean isUninstallBlocked(Context ctx) {
        if (ctx == null || Build.VERSION.SDK_INT < 24) return false;
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return dpm != null && dpm.isUninstallBlocked(null, ctx.getPackageName());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Asks for the phone's own screen lock before a removal that the device-owner layer blocks.
     * Returns true when the confirmation screen was started (its answer comes back under
     * requestCode); without a secure screen lock there is nothing to confirm, so the approval is
     * handled as given at once and false is returned.
     */
    public static boolean requestUninstallApproval(Activity activity, int requestCode) {
        if (activity == null) return false;
        Intent confirm = null;
        try {
            android.app.KeyguardManager km = (android.app.KeyguardManager)
                    activity.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null) {
                confirm = km.createConfirmDeviceCredentialIntent(
                        activity.getString(R.string.remove_app_confirm_title),
                        activity.getString(R.string.remove_app_confirm_msg));
            }
        } catch (Throwable t) {
            confirm = null;
        }
        if (confirm == null) {
            handleUninstallApprovalResult(activity, Activity.RESULT_OK);
            return false;
        }
        try {
            activity.startActivityForResult(confirm, requestCode);
            return true;
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("approval screen could not start: "), "InAppRemoval");
            return false;
        }
    }

    /**
     * The screen-lock approval answered: on RESULT_OK the PIN-confirmed in-app removal starts
     * (ConfirmDialogClickListener action 1, which releases the device-owner layer and opens the
     * uninstaller); any other result leaves protection as it is.
     */
    public static void handleUninstallApprovalResult(Activity activity, int resultCode) {
        if (activity == null) return;
        if (resultCode != Activity.RESULT_OK) {
            Log.w("InAppRemoval", "removal approval declined (" + resultCode + ") \u2014 protection kept");
            return;
        }
        new ConfirmDialogClickListener(activity, 1).onClick(null, android.content.DialogInterface.BUTTON_POSITIVE);
    }
}
