/*
 * Marks an activity that shows InfoDialogFragment notices (SignUpActivity). The notice only
 * closes on OK, so there is nothing to report back.
 */
package dialogs;

public interface InfoDialogListener {
}
