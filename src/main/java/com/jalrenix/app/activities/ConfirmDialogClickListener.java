/*
 * Dialog click handler with three behaviours chosen by action. Action 0 dismisses a bedtime-lock
 * dialog, clears the call and grant flags, and restores the bedtime section and touch shields.
 * Action 1 starts PIN-confirmed in-app removal from SettingsActivity. It saves the prior block
 * settings, opens a three-minute removal window in AppPrefs, alerts the parent, calls
 * relinquishDeviceOwner and launches the system uninstaller, falling back to app-details settings
 * and then a rearm offer. Any other action runs the target as a Runnable.
 */
package com.jalrenix.app.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AutostartHelper;
import com.jalrenix.app.utils.TamperAlerts;
import com.jalrenix.app.utils.ParentalControlUtils;
import com.jalrenix.app.utils.PauseHoldManager;

/**
 * Dialog button clicks for the bedtime lock, in-app removal, and a wrapped Runnable.
 */
public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    /**
     * Cast per action to a BedtimeLockActivity, a SettingsActivity or a Runnable; a mismatch
     * throws ClassCastException on click.
     */
    public final Object target;

    public ConfirmDialogClickListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (action == 0) {
            BedtimeLockActivity activity = (BedtimeLockActivity) this.target;
            dialog.dismiss();
            activity.callInProgress = false;
            // grantActive is static, so this reset is seen by all BedtimeLockActivity code, not
            // only this instance.
            BedtimeLockActivity.grantActive = false;
            activity.showBedtimeSection();
            activity.addTouchShields();
        } else if (action == 1) {
            SettingsActivity activity = (SettingsActivity) this.target;
            Toast.makeText(activity, R.string.remove_app_working, Toast.LENGTH_LONG).show();
            Context appContext = activity.getApplicationContext();
            SharedPreferences prefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            long nowT = System.currentTimeMillis();
            // Defaults to 0 when no removal window was ever opened.
            long debounceEnd = prefs.getLong("inAppRemovalUntil", 0);
            // Save the previous block settings unless a removal period is already running.
            if (!(debounceEnd > 0 && nowT < debounceEnd)) {
                // Prior values default to true when never set, and commit() writes them before the
                // window is opened below.
                prefs.edit()
                        .putBoolean("inAppRemovalPrevBlockUninstall", prefs.getBoolean("blockUninstall", true))
                        .putBoolean("inAppRemovalPrevBlockFactoryReset", prefs.getBoolean("blockFactoryReset", true))
                        .commit();
            }
            // The window is 180000 ms, three minutes, from now; for example nowT 1,000,000 stores
            // 1,180,000.
            prefs.edit().putLong("inAppRemovalUntil", nowT + 180000L).commit();
            // The alert is raised on every confirmation, even when a removal window is already
            // running.
            TamperAlerts.raiseTamperAlert(appContext, "protection_removed",
                    "Kid Shield protection was removed on the child's phone with the parent PIN (Settings \u2192 Remove & Uninstall). If this was not you, change the PIN.");
            PauseHoldManager.relinquishDeviceOwner(appContext);
            Log.w("InAppRemoval", "REL-D1: PIN-authorised removal started \u2014 protection released for up to 3 min (reason: parent PIN re-verified at the device)");
            try {
                // Set before the launch and reset to false if no activity can handle the uninstall
                // request.
                activity.awaitingResult = true;
                Intent uninstall = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.getPackageName()));
                // EXTRA_RETURN_RESULT asks the uninstaller to return a result, which comes back to
                // the activity under request code 4711.
                uninstall.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                activity.startActivityForResult(uninstall, 4711);
            } catch (ActivityNotFoundException e) {
                activity.awaitingResult = false;
                try {
                    // Fallback when nothing handles ACTION_DELETE: the app's system details page,
                    // opened in a new task.
                    Intent appDetails = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                    appDetails.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(appDetails);
                } catch (Exception ex) {
                    // If even that page can't open, the attempt is handled as cancelled and the
                    // user is offered to rearm protection.
                    ParentalControlUtils.handleUninstallResult(activity, Activity.RESULT_CANCELED);
                    activity.showRearmOffer();
                }
            }
        } else {
            ((Runnable) this.target).run();
        }
    }
}
