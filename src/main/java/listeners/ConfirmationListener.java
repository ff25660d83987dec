/*
 * Host of ConfirmationDialog: the confirm and the cancel button. The logout confirmation of
 * ParentSignedInActivity, ChildDetailsActivity and SettingsActivity and SignUpActivity's
 * profile-image question all report here.
 */
package listeners;

public interface ConfirmationListener {
    /** The confirm button was pressed; the dialog closes shortly after. */
    void onConfirm();

    /** The cancel button was pressed; the dialog closes. */
    void onDecline();
}
