/*
 * Marks ParentSignedInActivity as the host of LockDialogFragment and as the callbacks object of
 * the children list's RecyclerListAdapter; LockDialogClickListener and SwitchChangeListener cast
 * it on to ParentSignedInActivity for scheduleLock, refreshChildList and applyLockState.
 */
package app.callbacks;

public interface ParentCallbacks {
}
