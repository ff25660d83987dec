/*
 * Host of DeleteAccountDialog (ParentSignedInActivity, ChildDetailsActivity, both reached through
 * ProfileDetailsDialog): told the password once the box was ticked and the password matched the
 * stored one. The method keeps the name the hosts implement it under; their implementation deletes
 * the signed-in account (ParentalControlUtils.removeParentLink).
 */
package app.callbacks;

public interface DeleteAccountListener {
    /** Called with the confirmed password of the account to delete. */
    void onChildNameChanged(String password);
}
