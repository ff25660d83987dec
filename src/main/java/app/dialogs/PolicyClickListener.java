/*
 * Handles the policy disclosure dialog's two buttons, and both dismiss it first. Accept (action 0)
 * opens the system request to exempt the package from battery optimization. Any other action turns
 * the settings fragment's battery switch off. Both paths reach the fragment through the host's
 * target, and nothing more happens when no host is set.
 */
package app.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Switch;

import app.monitor.PermissionsSettingsFragment;
import callbacks.ActivityCallback;

public final class PolicyClickListener implements View.OnClickListener {
    public final int action;
    public final PolicyDisclosureDialog dialog;

    public PolicyClickListener(PolicyDisclosureDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        PolicyDisclosureDialog dialog = this.dialog;
        switch (this.action) {

            case 0:
                dialog.dismiss();
                ActivityCallback host = dialog.host;
                if (host != null) {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    // The host's target must be a PermissionsSettingsFragment. The data URI is
                    // "package:" followed by that fragment's context package name.
                    PermissionsSettingsFragment fragment = (PermissionsSettingsFragment) host.target;
                    intent.setData(Uri.parse("package:" + fragment.context.getPackageName()));
                    fragment.startActivity(intent);
                }
                return;

            default:
                dialog.dismiss();
                ActivityCallback callback = dialog.host;
                if (callback != null) {
                    Switch batterySwitch = ((PermissionsSettingsFragment) callback.target).batterySwitch;
                    // A null switch is skipped, so this branch only dismisses the dialog.
                    if (batterySwitch != null) {
                        batterySwitch.setChecked(false);
                    }
                }
                return;
        }
    }
}
