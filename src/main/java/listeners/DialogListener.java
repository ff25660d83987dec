/*
 * Host of PasswordValidationDialog (ChildSignedInActivity, SettingsActivity): told once the
 * entered parent PIN was verified by PinLockout.
 */
package listeners;

public interface DialogListener {
    /** The PIN was right; the dialog closes right after. */
    void onPinVerified();
}
