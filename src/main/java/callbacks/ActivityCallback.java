/*
 * Carries the screen that opened a dialog or started a load, with a kind that says which screen
 * it is: 6 ChildDetailsActivity and 8 ParentSignedInActivity (ProfileDetailsDialog's listener,
 * read by ProfileActionListener to show the password and delete dialogs there), 7
 * ChildSignedInActivity (the three ChildDataLoader reads), 9 PermissionsSettingsFragment
 * (PolicyDisclosureDialog's host, read by PolicyClickListener).
 */
package callbacks;

import app.dialogs.ChildRecordListener;

public final class ActivityCallback implements ChildRecordListener {
    /** The screen; ProfileActionListener and PolicyClickListener read it as target. */
    public final Object target;
    /** The same screen; ChildDataLoader reads it under this name. */
    public final Object activity;
    public final int kind;

    public ActivityCallback(Object target, int kind) {
        this.target = target;
        this.activity = target;
        this.kind = kind;
    }
}
