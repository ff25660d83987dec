/*
 * Opens a system settings screen or permission request from InstructionDialog, with type choosing
 * which one. Types 4 and 5, and the default, dismiss the dialog; the other types leave it open
 * behind the settings screen. requireContext throws if the dialog is not attached, so these clicks
 * only work while it is attached. The device-admin and VPN requests use request codes 38 and 1001,
 * which whatever handles onActivityResult must match.
 */
package app.dialogs;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.jalrenix.app.broadcasts.AdminReceiver;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.services.UninstallProtectionService;

/**
 * Click handler of the permission instruction dialog; {@code type} selects the
 * system screen or permission request to open.
 */
@SuppressWarnings("unchecked")
public final class PermissionClickHandler implements View.OnClickListener {
    public final InstructionDialog dialog;
    public final int type;

    public PermissionClickHandler(InstructionDialog dialog, int type) {
        this.type = type;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        InstructionDialog instructionDialog = this.dialog;
        switch (this.type) {
            case 0: {
                int defaultType = InstructionDialog.DEFAULT_TYPE;
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                try {
                    // The extra holds this app's package, a slash, then the service's canonical
                    // class name. The fragment-args extras ask the accessibility settings screen
                    // to point at that entry. Any failure while building them is swallowed, so the
                    // plain settings screen still opens.
                    String serviceName = instructionDialog.requireContext().getPackageName() + "/" + UninstallProtectionService.class.getCanonicalName();
                    intent.putExtra(":settings:fragment_args_key", serviceName);
                    Bundle bundle = new Bundle();
                    bundle.putString(":settings:fragment_args_key", serviceName);
                    intent.putExtra(":settings:show_fragment_args", bundle);
                } catch (Exception e) {
                }
                instructionDialog.startActivity(intent);
                return;
            }
            // Builds the same intent as case 0.
            case 1: {
                int defaultType = InstructionDialog.DEFAULT_TYPE;
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                try {
                    String serviceName = instructionDialog.requireContext().getPackageName() + "/" + UninstallProtectionService.class.getCanonicalName();
                    intent.putExtra(":settings:fragment_args_key", serviceName);
                    Bundle bundle = new Bundle();
                    bundle.putString(":settings:fragment_args_key", serviceName);
                    intent.putExtra(":settings:show_fragment_args", bundle);
                } catch (Exception e) {
                }
                instructionDialog.startActivity(intent);
                return;
            }
            case 2: {
                int defaultType = InstructionDialog.DEFAULT_TYPE;
                // The package: URI opens the overlay permission toggle for this app rather than
                // the full list.
                instructionDialog.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + instructionDialog.requireContext().getPackageName())));
                return;
            }
            case 3: {
                int defaultType = InstructionDialog.DEFAULT_TYPE;
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                // Setting the data targets this app's own entry in the usage access list.
                intent.setData(Uri.parse("package:" + instructionDialog.requireContext().getPackageName()));
                try {
                    instructionDialog.startActivity(intent);
                    return;
                } catch (Exception e) {
                    // Some devices reject the package-specific screen; open the general list.
                    intent.setData(null);
                    instructionDialog.startActivity(intent);
                    return;
                }
            }
            case 4: {
                int defaultType = InstructionDialog.DEFAULT_TYPE;
                // The system prompt names AdminReceiver as the component to enable and shows the
                // explanation string from resources.
                ComponentName componentName = new ComponentName(instructionDialog.requireContext(), AdminReceiver.class);
                Intent intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
                intent.putExtra("android.app.extra.DEVICE_ADMIN", componentName);
                intent.putExtra("android.app.extra.ADD_EXPLANATION", instructionDialog.getString(R.string.device_admin_explanation));
                // The result goes to the first of parent fragment, target fragment or activity
                // that exists, so request 38 must be handled there. If none exists, nothing
                // starts, but the dialog still dismisses.
                if (instructionDialog.getParentFragment() != null) {
                    instructionDialog.getParentFragment().startActivityForResult(intent, 38);
                } else if (instructionDialog.getTargetFragment() != null) {
                    instructionDialog.getTargetFragment().startActivityForResult(intent, 38);
                } else if (instructionDialog.getActivity() != null) {
                    instructionDialog.getActivity().startActivityForResult(intent, 38);
                }
                instructionDialog.dismiss();
                return;
            }
            case 5: {
                int defaultType = InstructionDialog.DEFAULT_TYPE;
                // VpnService.prepare returns null when consent has already been given; nothing is
                // launched then, and the dialog dismisses either way.
                Intent intent = VpnService.prepare(instructionDialog.requireContext());
                if (intent != null && instructionDialog.getActivity() != null) {
                    instructionDialog.getActivity().startActivityForResult(intent, 1001);
                }
                instructionDialog.dismiss();
                return;
            }
            case 6: {
                int defaultType = InstructionDialog.DEFAULT_TYPE;
                instructionDialog.startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                return;
            }
            case 7: {
                int defaultType = InstructionDialog.DEFAULT_TYPE;
                // The unknown-sources screen for a single app exists only from API 26; on older
                // versions this click does nothing.
                if (Build.VERSION.SDK_INT >= 26) {
                    instructionDialog.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + instructionDialog.requireContext().getPackageName())));
                    return;
                }
                return;
            }
            default: {
                int defaultType = InstructionDialog.DEFAULT_TYPE;
                // Any unlisted type just closes the dialog.
                instructionDialog.dismiss();
                return;
            }
        }
    }
}
