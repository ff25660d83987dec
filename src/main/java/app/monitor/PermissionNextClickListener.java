/*
 * Decides what a button click in PermissionsSettingsFragment does, based on the action number
 * fixed at construction. Action 0 moves on only when all permissions are granted, then checks
 * Autostart and a secure lock screen. If either is missing, it shows a prompt whose Open button
 * uses SettingsDialogClickListener. Any other action selects permission step 0 or 3 depending on
 * SDK level.
 */
package app.monitor;

import android.app.AlertDialog;
import android.os.Build;
import android.view.View;

import com.jalrenix.app.activities.PermissionsActivity;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.ParentalControlUtils;

public final class PermissionNextClickListener implements View.OnClickListener {
    public final int action;
    public final PermissionsSettingsFragment host;

    public PermissionNextClickListener(PermissionsSettingsFragment host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(View it) {
        switch (this.action) {
            case 0: {
                PermissionsSettingsFragment fragment = this.host;
                // If any permission is missing, the click does nothing.
                if (fragment.allPermissionsGranted()) {
                    int autoStart = ParentalControlUtils.getAutoStartState(fragment.context);
                    boolean autoStartNeeded = autoStart == 0;
                    boolean secureOn = AppHealthUtils.isDeviceSecure(fragment.context);
                    // Autostart is checked first: state 0 gives gate 1 whatever the lock state.
                    // Otherwise an insecure device gives 2 and a secure one 0. For example, state
                    // 1 with no screen lock yields gate 2.
                    int gate = !autoStartNeeded ? (secureOn ? 0 : 2) : 1;
                    if (gate == 1) {
                        if (fragment.context != null) {
                            new AlertDialog.Builder(fragment.context).setTitle("Turn on Autostart").setMessage("This phone stops Junior Secure when it closes apps unless Autostart is ON. Tap Open, switch Junior Secure ON, then come back and tap Finish.").setPositiveButton("Open", new SettingsDialogClickListener(fragment, 1)).setNegativeButton("Cancel", null).show();
                        }
                    } else if (gate == 2) {
                        if (fragment.context != null) {
                            new AlertDialog.Builder(fragment.context).setTitle("Set a screen lock").setMessage("Junior Secure needs a PIN, pattern or password on this phone, so protection is on before anyone can use it after a restart. Tap Open, set a screen lock, then come back and tap Finish.").setPositiveButton("Open", new SettingsDialogClickListener(fragment, 0)).setNegativeButton("Cancel", null).show();
                        }
                    } else {
                        // permissionCallback is cast to PermissionsActivity, so this throws
                        // ClassCastException if the fragment holds some other callback.
                        ((PermissionsActivity) fragment.permissionCallback).showPermissionStep(6);
                    }
                    break;
                }
                break;
            }
            default:
                // API 23 is where runtime permissions begin, so older devices go to step 0 and
                // newer ones to step 3.
                if (Build.VERSION.SDK_INT < 23) {
                    ((PermissionsActivity) this.host.permissionCallback).showPermissionStep(0);
                    break;
                } else {
                    ((PermissionsActivity) this.host.permissionCallback).showPermissionStep(3);
                    break;
                }
            
        }
    }
}
