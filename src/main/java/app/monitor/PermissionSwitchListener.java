/*
 * Handles checked-state changes for switches in two different fragments, choosing its action by a
 * mode number fixed at construction. Modes 0 and 1 drive the location permission flow of a
 * LocationPermissionFragment; any other mode refreshes a DeleteAccountDialog's confirm button. The
 * fragment passed in must match the mode, because each branch casts it.
 */
package app.monitor;

import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import app.dialogs.DeleteAccountDialog;
import com.jalrenix.app.utils.AppHealthUtils;

public final class PermissionSwitchListener implements CompoundButton.OnCheckedChangeListener {

    private final int mode;
    private final Fragment fragment;

    public PermissionSwitchListener(Fragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (mode) {

            // Modes 0 and 1 act the same. Mode 0 is attached in onViewCreated and mode 1 is
            // reattached in onResume. Unchecking does nothing here.
            case 0:
                if (isChecked) {
                    LocationPermissionFragment f = (LocationPermissionFragment) fragment;

                    // Missing permission comes first and opens the disclosure dialog. Only when
                    // permission is held and location services are off does the explanation dialog
                    // open, with code 14, which openLocationSettings maps to location settings.
                    if (!f.hasLocationPermission()) {
                        LocationPermissionFragment.showLocationDisclosure(f);
                    } else if (!AppHealthUtils.isLocationEnabled(f.context)) {
                        f.showPermissionExplanation(14,
                                f.locationSwitch.getId());
                    }
                }
                break;

            case 1:
                if (isChecked) {
                    LocationPermissionFragment f = (LocationPermissionFragment) fragment;

                    if (!f.hasLocationPermission()) {
                        LocationPermissionFragment.showLocationDisclosure(f);
                    } else if (!AppHealthUtils.isLocationEnabled(f.context)) {
                        f.showPermissionExplanation(14,
                                f.locationSwitch.getId());
                    }
                }
                break;

            default:
                // Fires on every change, whether the switch is checked or unchecked.
                DeleteAccountDialog.updateConfirmButton((DeleteAccountDialog) fragment);
                break;
        }
    }

}
