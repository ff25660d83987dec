/*
 * Click handler for LocationPermissionFragment; action 0 handles the location step, and any other
 * action sends the host PermissionsActivity to step 1.
 */
package app.monitor;

import android.os.Bundle;
import android.view.View;

import com.jalrenix.app.activities.PermissionsActivity;
import app.dialogs.InfoDialogFragment;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppHealthUtils;

public final class PermissionClickListener implements View.OnClickListener {
    public final int action;
    public final LocationPermissionFragment owner;

    public PermissionClickListener(LocationPermissionFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        LocationPermissionFragment owner = this.owner;

        switch (this.action) {
            case 0: {
                // With permission granted and location on, the flow moves to step 4; with
                // permission but location off, explanation 14 is shown for the location switch's
                // id; with no permission, a non-cancelable info dialog asks for it. owner.callback
                // must be a PermissionsActivity or the cast fails.
                if (owner.hasLocationPermission() && AppHealthUtils.isLocationEnabled(owner.context)) {
                    // Both permission and location already satisfied – proceed immediately
                    ((PermissionsActivity) owner.callback).showPermissionStep(4);
                } else if (owner.hasLocationPermission() && !AppHealthUtils.isLocationEnabled(owner.context)) {
                    // Permission granted but location is off – ask whether user wants to enable it
                    owner.showPermissionExplanation(
                            14,
                            owner.locationSwitch.getId());
                } else {
                    // Permission not yet granted – explain why it is needed
                    String message = owner.getString(R.string.please_allow_location_permission);
                    InfoDialogFragment dialog = new InfoDialogFragment();
                    Bundle args = new Bundle();
                    // The message travels to the dialog in its arguments bundle under this key.
                    args.putString("com.jalrenix.app.utils.INFORMATION_MESSAGE", message);
                    dialog.setArguments(args);
                    // Not cancelable, so back presses and outside taps do not close it.
                    dialog.setCancelable(false);
                    dialog.show(owner.getChildFragmentManager(),
                            "com.jalrenix.app.utils.INFORMATION_DIALOG_FRAGMENT_TAG");
                }
                break;
            }
            // Every action other than 0 goes straight to step 1.
            default: {
                ((PermissionsActivity) owner.callback).showPermissionStep(1);
                break;
            }
        }
    }
}
