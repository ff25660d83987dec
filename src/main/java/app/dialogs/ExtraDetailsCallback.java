/*
 * Marks the activity that receives ExtraDetailsDialog's result (SignUpActivity). The dialog keeps
 * its activity as host only if it has this type; SignUpDialogClickListener then writes the details
 * into the sign-up form and continues the sign-up, or rolls the new account back on cancel.
 */
package app.dialogs;

public interface ExtraDetailsCallback {
}
