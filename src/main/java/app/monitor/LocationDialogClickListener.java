/*
 * Handles a dialog button for LocationPermissionFragment, with the constructor's action code
 * choosing what happens: 0 opens this app's details page in system settings, 2 posts a follow-up
 * runnable to the location switch after 300 ms, and 1 or any other value just unchecks the switch.
 * Each branch dismisses the dialog before acting.
 */
package app.monitor;

import android.content.DialogInterface;
import android.widget.Toast;

public final class LocationDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Fixed at construction; one instance serves one button.
     */
    public final int action;
    public final LocationPermissionFragment owner;

    public LocationDialogClickListener(LocationPermissionFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LocationPermissionFragment owner = this.owner;

        switch (this.action) {
            case 0: {
                // Open this app's settings page
                dialog.dismiss();
                try {
                    android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A package URI carrying this app's own package name makes the settings screen
                    // open on this app's page.
                    intent.setData(android.net.Uri.fromParts("package", owner.context.getPackageName(), null));
                    owner.startActivity(intent);
                } catch (Exception e) {
                    // Settings could not be opened – tell the user and reset the switch
                    Toast.makeText(owner.context, "Unable to open settings. Please enable location manually.", Toast.LENGTH_LONG).show();
                    // Any exception from starting the activity, such as there being no matching
                    // settings screen, ends with a long toast and the switch unchecked.
                    owner.locationSwitch.setChecked(false);
                }
                break;
            }
            case 1: {
                // Reset the switch
                dialog.dismiss();
                owner.locationSwitch.setChecked(false);
                break;
            }
            case 2: {
                // Run the follow-up action after a short delay
                dialog.dismiss();
                // Posting on the switch view runs the runnable on the main thread 300 ms after the
                // dialog is dismissed.
                owner.locationSwitch.postDelayed(new androidx.activity.DeferredStepTask(owner, 26), 300L);
                break;
            }
            default: {
                // Reset the switch
                dialog.dismiss();
                owner.locationSwitch.setChecked(false);
                break;
            }
        }
    }
}
