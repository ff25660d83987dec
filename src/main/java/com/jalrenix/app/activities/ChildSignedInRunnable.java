/*
 * A single Runnable class whose mode picks the job it does when ChildSignedInActivity posts it.
 * Its jobs are a root check that writes at most one security alert a day, the 30-second
 * screen-time refresh loop, SOS check scheduling, and re-showing the VPN consent screen. It also
 * covers a periodic re-check of accessibility and device-admin protection, the re-arm PIN dialog,
 * stopping the swipe refresh spinner, clearing the PIN tap counter and resetting the SOS status
 * text. Most modes read or write fields on the activity. Several static fields on
 * ChildSignedInActivity, such as isResumed and the VPN timestamps, are shared between the activity
 * and these runnables.
 */
package com.jalrenix.app.activities;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import alerts.Checks;
import androidx.core.content.ContextCompat;
import app.dialogs.InstructionDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.broadcasts.AdminReceiver;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.CacheKeys;
import com.jalrenix.app.utils.ChildRemoteConfigFlags;
import com.jalrenix.app.utils.GrantWindowStore;
import com.jalrenix.app.utils.ActivationGuard;
import com.scottyab.rootbeer.RootBeer;

import java.util.HashMap;

// Runnables posted by ChildSignedInActivity: root check, screen-time refresh, SOS check,
// VPN consent re-show, protection re-check, re-arm dialog, refresh stop, tap-counter and SOS status reset.
public final class ChildSignedInRunnable implements Runnable {
    public final int mode;
    public final ChildSignedInActivity activity;

    public ChildSignedInRunnable(ChildSignedInActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Context context = this.activity;
                // Stays false if RootBeer throws, so a failed check is handled as a non-rooted
                // device.
                boolean isRooted = false;
                try {
                    isRooted = (new RootBeer(context)).isRooted();
                } catch (Exception e) {
                    androidx.activity.result.LogAndTextHelpers.logError(e, new StringBuilder("Root detection failed: "), "RootDetector");
                }
                if (isRooted) {
                    Log.w("RootDetector", "\u26a0\ufe0f ROOTED DEVICE DETECTED");
                    SharedPreferences prefs = context.getSharedPreferences("root_detection_prefs", Context.MODE_PRIVATE);
                    // The 0 default lets the first detection pass the day check; with a last
                    // notice at time T, a run at T plus 23 hours is skipped and one at T plus 24
                    // hours sends again.
                    long lastAlertTime = prefs.getLong("root_last_notified", 0L);
                    long currentTime = System.currentTimeMillis();
                    long oneDayInMs = 24L * 60 * 60 * 1000;
                    if ((currentTime - lastAlertTime) >= oneDayInMs) {
                        try {
                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            // With no signed-in user nothing is written or recorded, so the next
                            // run tries again.
                            if (user != null) {
                                String childUid = user.getUid();
                                HashMap<String, Object> alertData = Checks.buildRootAlertData(currentTime);
                                DatabaseReference childRef = FirebaseDatabase.getInstance().getReference("users")
                                        .child("childs").child(childUid).child("securityAlerts");
                                // Stable event id when enabled, otherwise a push key.
                                DatabaseReference alertDest = ChildRemoteConfigFlags.isStableEventIdsEnabled()
                                        ? childRef.child(CacheKeys.buildKey(currentTime, "rooted_device"))
                                        : childRef.push();
                                // prefs and currentTime go only to a success listener, which the
                                // Tasks API calls only when the write succeeds.
                                alertDest.setValue(alertData)
                                        .addOnSuccessListener(new AckSuccessListener(prefs, currentTime, 2));
                            }
                        } catch (Exception e) {
                            androidx.activity.result.LogAndTextHelpers.logError(e, new StringBuilder("Failed to send root alert: "),
                                    "RootDetector");
                        }
                    }
                }
                break;
            case 1:
                activity.refreshScreenTime();
                // Reposting refreshRunnable on refreshHandler every 30000 ms turns this mode into
                // a loop that keeps running until the callback is removed.
                activity.refreshHandler.postDelayed(activity.refreshRunnable, 30000L);
                break;
            case 2:
                activity.scheduleSosCheck();
                break;
            case 3:
                // Re-shows the VPN consent dialog if consent is still pending and the activity is alive.
                final ChildSignedInActivity dialogRecheckActivity = this.activity;

                try {
                    // prepare returns null once VPN consent has been granted and an Intent while
                    // it is still needed, so a null result means nothing is re-shown.
                    final Intent dialogRecheckIntent = VpnService.prepare(dialogRecheckActivity);
                    final boolean dialogShouldBeInFront = dialogRecheckIntent != null
                            && ChildSignedInActivity.isResumed
                            && !(dialogRecheckActivity.isFinishing() || dialogRecheckActivity.isDestroyed());
                    if (dialogShouldBeInFront) {
                        Log.w("ChildSignedInTAG", "R5V-D1: the consent dialog is not in front after a duplicate request"
                                + " (CLEAR_TOP closed it) \u2014 showing it again");
                        // Both request records are stamped before the consent screen starts under
                        // request code 1001.
                        ChildSignedInActivity.lastVpnRequestMillis = SystemClock.elapsedRealtime();
                        GrantWindowStore.recordConsentRequest(dialogRecheckActivity);
                        dialogRecheckActivity.startActivityForResult(dialogRecheckIntent, 1001);
                    }
                } catch (Exception dialogRecheckError) {
                    // A failed re-show still stamps vpnConsentAnsweredAt with the current
                    // elapsedRealtime.
                    ChildSignedInActivity.vpnConsentAnsweredAt = SystemClock.elapsedRealtime();
                    Log.e("ChildSignedInTAG", "R5V-D1: consent re-show failed", dialogRecheckError);
                }
                break;
            case 4:
                // Re-checks the accessibility and device-admin protection layers.
                final ChildSignedInActivity healthReActivity = this.activity;

                // Stops before any dialog or fragment work on an activity that is finishing or
                // destroyed.
                if (healthReActivity.isFinishing() || healthReActivity.isDestroyed()) break;

                // No checks within a minute after the package was replaced.
                final SharedPreferences healthCache =
                        healthReActivity.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE);
                final long healthReplacedAt = healthCache.getLong("last_package_replaced_time", 0L);
                // 0 means no replacement time was stored; with a replacement at 100000 and now at
                // 130000, 30000 < 60000, so the whole mode is skipped this tick.
                if (healthReplacedAt > 0L
                        && (System.currentTimeMillis() - healthReplacedAt) < 60_000L) break;

                final SharedPreferences healthPrefs =
                        healthReActivity.getSharedPreferences("com.jalrenix.app.prefs", Context.MODE_PRIVATE);

                try {
                    // Branch order matters: a missing protection shows InstructionDialog type 8, a
                    // disabled one shows type 1 on Android 13 and later or type 2 before, and only
                    // the healthy case sets the shown flag to true.
                    if (AppHealthUtils.isUninstallProtectionMissing(healthReActivity)) {
                        healthPrefs.edit().putBoolean("accessibility_dialog_shown", false).apply();
                        // The tag lookup keeps each periodic tick from stacking another copy of
                        // the same dialog.
                        if (healthReActivity.getSupportFragmentManager()
                                .findFragmentByTag("ACCESSIBILITY_ZOMBIE") == null) {
                            DialogFragment gatekeepDialog = InstructionDialog.newInstance(8);
                            gatekeepDialog.setCancelable(false);
                            gatekeepDialog.show(healthReActivity.getSupportFragmentManager(), "ACCESSIBILITY_ZOMBIE");
                        }
                    } else if (!AppHealthUtils.isUninstallProtectionEnabled(healthReActivity)) {
                        healthPrefs.edit().putBoolean("accessibility_dialog_shown", false).apply();
                        if (healthReActivity.getSupportFragmentManager()
                                .findFragmentByTag("ACCESSIBILITY_RE_ENABLE") == null) {
                            DialogFragment reEnableDialog = InstructionDialog.newInstance(
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 1 : 2);
                            reEnableDialog.setCancelable(false);
                            reEnableDialog.show(healthReActivity.getSupportFragmentManager(), "ACCESSIBILITY_RE_ENABLE");
                        }
                    } else {
                        healthPrefs.edit().putBoolean("accessibility_dialog_shown", true).apply();
                        // Layer healthy: take down stale recovery dialogs.
                        final Fragment staleRecovery = healthReActivity.getSupportFragmentManager()
                                .findFragmentByTag("ACCESSIBILITY_RE_ENABLE");
                        if (staleRecovery instanceof InstructionDialog) {
                            ((InstructionDialog) staleRecovery).dismissAllowingStateLoss();
                        }
                        final Fragment staleZombie = healthReActivity.getSupportFragmentManager()
                                .findFragmentByTag("ACCESSIBILITY_ZOMBIE");
                        if (staleZombie instanceof InstructionDialog) {
                            ((InstructionDialog) staleZombie).dismissAllowingStateLoss();
                        }
                    }
                } catch (IllegalStateException ignored) {
                    // Fragment state not ready; the next tick retries.
                }

                // Each path that leaves the try without assigning adminIntent breaks out first, so
                // it is always set when startActivity runs below.
                Intent adminIntent;
                try {
                    DevicePolicyManager dpm = (DevicePolicyManager) healthReActivity.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName adminComp = new ComponentName(healthReActivity, AdminReceiver.class);
                    boolean isAdmin = (dpm != null && dpm.isAdminActive(adminComp));
                    SharedPreferences cache = healthReActivity.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE);
                    // The admin state and the time it was checked are cached on every tick,
                    // including when admin is already active.
                    cache.edit()
                            .putBoolean("deviceAdminActive", isAdmin)
                            .putLong("deviceAdminCheckedAt", System.currentTimeMillis())
                            .apply();

                    // An active admin ends this mode, so none of the re-arm steps below run.
                    if (isAdmin) break;

                    healthPrefs.edit().putBoolean("device_admin_dialog_shown", false).apply();
                    // Defaults to blocking uninstall.
                    boolean blockUninstall = true;

                    try {
                        // Any failure reading the preference keeps the default of true.
                        blockUninstall = healthReActivity.getApplicationContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("blockUninstall", true);
                    } catch (Throwable ignored) {}

                    // When uninstall blocking is on, re-arming is handed to offerDeviceAdminReArm
                    // instead of opening the system add-admin screen directly.
                    if (blockUninstall) {
                        activity.showRearmOfferIfNeeded();
                        break;
                    }
                    // The system screen is not launched while the DEVICE_ADMIN_RE_ENABLE dialog is
                    // showing.
                    if (healthReActivity.getSupportFragmentManager().findFragmentByTag("DEVICE_ADMIN_RE_ENABLE") != null) break;
                    adminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComp);
                    adminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                            healthReActivity.getString(R.string.device_admin_description));
                } catch (Exception e) {
                    // Device-admin check is supplementary; a transient failure must not crash the periodic tick.
                    Log.w("ChildSignedInTAG", "Device admin re-check failed", e);
                    break;
                }
                try {
                    // A failure to open the system add-admin screen is swallowed, so the periodic
                    // tick continues.
                    healthReActivity.startActivity(adminIntent);
                } catch (Exception ignored) {}
                break;
            case 5:
                ActivationGuard.showRearmPinDialog(activity);
                break;
            case 6:
                if (activity.swipeRefresh != null) {
                    // swipeRefresh may be null, so the spinner is stopped only when it exists.
                    activity.swipeRefresh.setRefreshing(false);
                }
                break;
            case 7:
                // The three-second reset that PanicButtonListener posts after every PIN tap.
                activity.counter = 0;
                break;
            default:
                // Resets only the text and colour; the status view keeps its current visibility.
                activity.sosStatusText.setText("You can send another alert if needed.");
                activity.sosStatusText.setTextColor(ContextCompat.getColor(activity, R.color.text_slate_light));
                break;
        }
    }
}
