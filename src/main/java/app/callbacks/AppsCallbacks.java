/*
 * Marks AppsFragment as the listener of its AppListAdapter; SwitchChangeListener casts the
 * adapter's listener to this type and on to AppsFragment.
 */
package app.callbacks;

public interface AppsCallbacks {
}
