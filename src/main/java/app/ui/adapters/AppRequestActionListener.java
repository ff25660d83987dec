/*
 * Marks the screen that answers the app-install request rows (AppInstallRequestsFragment). The
 * install-request adapter keeps it as its callbacks, and InstallRequestClickListener reaches the
 * screen's approve/deny actions through it.
 */
package app.ui.adapters;

public interface AppRequestActionListener {
}
