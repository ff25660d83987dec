/*
 * Type of ProfileDetailsDialog.listener: the caller that opened the profile details. The one
 * implementation is callbacks.ActivityCallback, which ProfileActionListener casts it back to in
 * order to show the password and delete dialogs on the right activity.
 */
package app.dialogs;

public interface ChildRecordListener {
}
