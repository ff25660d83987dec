/*
 * Two of the app's own small classes, merged by the shrinker into one class in this library
 * package; the constructor used decides the role.
 * - The child-setup callback (five-value constructor): QR setup hands it to
 *   AccountUtils.verifyChildAccount. When the child record is ready it marks this phone as a
 *   signed-in child and opens the child home screen (which runs the permission setup first on a new
 *   phone); when the record is gone or the check fails it signs out and shows why on the setup
 *   screen.
 * - The cached blocking rules (three-value constructor), which nothing builds any more
 *   (ParentalControlUtils' loadSettings returns PolicyRules): packages that are never blocked,
 *   packages the parent allowed, and whether the phone's default services (calls, messages, clock)
 *   stay usable.
 */
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.jalrenix.app.activities.ChildSignedInActivity;
import com.jalrenix.app.activities.QrScanSetupActivity;
import com.jalrenix.app.utils.ChildRecordCallback;

import java.util.Collections;
import java.util.Set;

public final class ChildSetupCallback implements ChildRecordCallback {
    // ── Setup-callback role ──────────────────────────────────────────────────
    /** The QrScanSetupActivity that started the check. */
    public final Object activity;
    /** An optional progress DialogFragment to close when the check ends, or null. */
    public final Object dialog;
    public final String email;
    public final String name;
    public final String uid;

    // ── Rules role ───────────────────────────────────────────────────────────
    /** Packages that are never blocked (nothing to judge). */
    public final Set<String> exemptPackages;
    /** Packages the parent allowed. */
    public final Set<String> allowedPackages;
    /** Whether the default services (calls, messages, clock) stay usable. */
    public final boolean defaultServicesAllowed;

    public ChildSetupCallback(Object activity, Object dialog, String email, String name, String uid) {
        this.activity = activity;
        this.dialog = dialog;
        this.email = email;
        this.name = name;
        this.uid = uid;
        this.exemptPackages = Collections.emptySet();
        this.allowedPackages = Collections.emptySet();
        this.defaultServicesAllowed = false;
    }

    public ChildSetupCallback(Set<String> exemptPackages, Set<String> allowedPackages, boolean defaultServicesAllowed) {
        this.activity = null;
        this.dialog = null;
        this.email = null;
        this.name = null;
        this.uid = null;
        this.exemptPackages = exemptPackages != null ? exemptPackages : Collections.<String>emptySet();
        this.allowedPackages = allowedPackages != null ? allowedPackages : Collections.<String>emptySet();
        this.defaultServicesAllowed = defaultServicesAllowed;
    }

    @Override
    public final void onReady() {
        closeDialog();
        QrScanSetupActivity setup = (QrScanSetupActivity) this.activity;
        Log.w("QrScanSetup", "child account ready: " + this.name);
        // The same flags the splash screen reads to send a remembered child to its home screen.
        setup.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("isLoggedIn", true)
                .putString("userType", "child")
                .putBoolean("IS_PARENT", false)
                .apply();
        // ChildSignedInActivity sends a phone that has not finished setup to the permissions flow.
        Intent intent = new Intent(setup, ChildSignedInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        setup.startActivity(intent);
        setup.finish();
    }

    @Override
    public final void onCleared() {
        fail("This child account is no longer linked to a parent. Show a new code in the Parent App and try again.");
    }

    @Override
    public final void onError(String message) {
        fail("The account could not be checked (" + message + "). Please try again.");
    }

    /** Signs the half-set-up account out again, so a new code can be used, and shows why. */
    private void fail(String message) {
        closeDialog();
        FirebaseAuth.getInstance().signOut();
        ((QrScanSetupActivity) this.activity).showError(message);
    }

    private void closeDialog() {
        if (this.dialog instanceof DialogFragment) {
            ((DialogFragment) this.dialog).dismissAllowingStateLoss();
        }
    }
}
