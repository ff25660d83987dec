/*
 * Handles the Next and Back buttons of the phone and calls permission step. Mode 0 checks the
 * needed permissions before moving forward; any other mode goes back.
 */
package app.monitor;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.jalrenix.app.activities.PermissionsActivity;
import app.dialogs.InfoDialogFragment;
import com.jalrenix.app.kids.R;

public final class PermissionsNavListener implements View.OnClickListener {

    private final int mode;
    private final PhoneCallsPermissionsFragment owner;

    public PermissionsNavListener(PhoneCallsPermissionsFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {

        switch (mode) {

            case 0:
                // The contacts and call log permissions are checked directly, while call
                // permission goes through the owner's own hasCallPhonePermission check.
                boolean contactFlag = ContextCompat.checkSelfPermission(owner.context,
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

                boolean logFlag = ContextCompat.checkSelfPermission(owner.context,
                        Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;

                boolean phoneFlag = owner.hasCallPhonePermission();

                boolean allGranted = contactFlag && logFlag && phoneFlag;

                // Only when all three are granted does the flow move to step 3. The owner's
                // listener must be a PermissionsActivity, or the cast throws.
                if (allGranted) {
                    PermissionsActivity listener = (PermissionsActivity) owner.listener;
                    listener.showPermissionStep(3);
                } else {
                    String info = owner.getString(R.string.please_allow_permissions);
                    // Otherwise a non-cancelable info dialog with the please_allow_permissions
                    // text is shown in the fragment's child fragment manager, and the step stays
                    // the same.
                    InfoDialogFragment dialog = new InfoDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("com.jalrenix.app.utils.INFORMATION_MESSAGE", info);
                    dialog.setArguments(args);
                    dialog.setCancelable(false);
                    dialog.show(owner.getChildFragmentManager(),
                            "com.jalrenix.app.utils.INFORMATION_DIALOG_FRAGMENT_TAG");
                }
                break;

            default:
                // Back always returns to step 0, whatever has been granted.
                PermissionsActivity listener = (PermissionsActivity) owner.listener;
                listener.showPermissionStep(0);
                break;
        }
    }
}
