/*
 * Host of ChangePasswordDialog (ParentSignedInActivity, ChildDetailsActivity, SettingsActivity):
 * told the new password once the old one matched the stored one and the confirmation matched.
 */
package listeners;

public interface ChangePasswordListener {
    /** The new password as typed; the host performs the change. */
    void onPasswordChanged(String password);
}
