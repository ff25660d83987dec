/*
 * The app's own deferred steps, merged by the shrinker into one Runnable in this library package:
 * the constructor stores a target and a case number, and run() casts the target to the type that
 * case expects. Each case is posted (mostly after a short delay) by the class named beside it:
 * 19 LockCallActivity's call buttons, 20 SecurityLockActivity's cooldown end, 21
 * DebouncedTextWatcher's parent-email lookup, 24 ConfirmationClickListener's close after the
 * confirmed action, 25 the apps list refresh after a block toggle, 26 the location permission
 * request after the disclosure, 27 a foreign-VPN check on the guard thread.
 */
package androidx.activity;

import app.dialogs.ConfirmationClickListener;
import app.dialogs.ConfirmationDialog;
import app.monitor.AppsFragment;
import app.monitor.LocationPermissionFragment;

import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.activities.DebouncedTextWatcher;
import com.jalrenix.app.activities.FirebaseValueHandler;
import com.jalrenix.app.activities.LockCallActivity;
import com.jalrenix.app.activities.SecurityLockActivity;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.ForeignVpnGuard;

import java.util.Locale;

public final class DeferredStepTask implements Runnable {
    /** The object the case acts on; its type depends on kind. */
    public final Object target;
    /** Picks the case; a value without a case does nothing. */
    public final int kind;

    public DeferredStepTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 19: {
                // The after-call step of the lock screen's call buttons: leave the screen, which
                // the lock screen's own onResume check raises again while the lock holds.
                LockCallActivity activity = (LockCallActivity) this.target;
                if (!activity.isFinishing()) {
                    activity.finish();
                }
                return;
            }
            case 20: {
                // The PIN cooldown has run out: re-enable input (or post the next wait).
                SecurityLockActivity activity = (SecurityLockActivity) this.target;
                if (!activity.isFinishing()) {
                    activity.refreshLockState();
                }
                return;
            }
            case 21: {
                // Typing has stopped: look the typed parent email up under users/parents. The
                // answer (whether such a parent exists) is handled by FirebaseValueHandler id 0.
                DebouncedTextWatcher watcher = (DebouncedTextWatcher) this.target;
                if (watcher.activity.parentEmailField == null) {
                    return;
                }
                String email = watcher.activity.parentEmailField.getText().toString()
                        .trim().toLowerCase(Locale.ROOT);
                if (!AppHealthUtils.isValidEmail(email)) {
                    return;
                }
                FirebaseDatabase.getInstance().getReference("users").child("parents")
                        .orderByChild("email").equalTo(email)
                        .addListenerForSingleValueEvent(new FirebaseValueHandler(watcher, 0));
                return;
            }
            case 24: {
                // The confirmed action had its moment to start: close the confirmation dialog.
                ConfirmationDialog dialog = ((ConfirmationClickListener) this.target).dialog;
                if (dialog.isAdded()) {
                    dialog.dismissAllowingStateLoss();
                }
                return;
            }
            case 25: {
                // A block switch changed an app in the list: rebuild the filtered list and the
                // counters once the switch animation has settled.
                AppsFragment fragment = (AppsFragment) this.target;
                if (fragment.isAdded()) {
                    fragment.applyFilters();
                    fragment.updateSummary();
                }
                return;
            }
            case 26: {
                // The location disclosure was accepted and closed: ask for the permission.
                LocationPermissionFragment fragment = (LocationPermissionFragment) this.target;
                if (fragment.isAdded()) {
                    fragment.requestLocationPermission();
                }
                return;
            }
            case 27:
                // Runs on the guard thread; the target is the reason written to the log.
                ForeignVpnGuard.checkForeignVpns((String) this.target);
                return;
            default:
                return;
        }
    }
}
