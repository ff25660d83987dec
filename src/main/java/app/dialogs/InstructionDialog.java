/*
 * Shows step-by-step instructions for one system permission or setting, chosen by an integer type
 * passed in the fragment arguments. newInstance stores the type, and onViewCreated reads it into
 * the public type field, then fills the title, body and action button for it. Each time the
 * fragment resumes, onResume re-checks the matching permission and dismisses the dialog once it is
 * granted. When the host is a PermissionsSettingsFragment, onDismiss detaches that fragment's
 * switch listeners, unchecks the switch whose permission is still missing, and reattaches the
 * listeners so the reset does not fire them.
 */
package app.dialogs;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalrenix.app.broadcasts.AdminReceiver;
import com.jalrenix.app.kids.R;
import app.monitor.PermissionsSettingsFragment;
import com.jalrenix.app.services.UninstallProtectionService;
import com.jalrenix.app.utils.AppHealthUtils;

/**
 * Type codes handled here are 1 and 2 (accessibility), 3 (device admin), 4 (overlay), 5 (usage
 * access), 6 (VPN), 7 (notification policy access), 8 (accessibility refresh) and 9 (unknown-app
 * installs). Any other value leaves the title, body and first button as inflated from the layout,
 * and only the cancel button is wired.
 */
public class InstructionDialog extends DialogFragment {

    /**
     * Key under which newInstance stores the type and from which onViewCreated reads it back.
     */
    private static final String ARG_TYPE = "TYPE";
    public static final int DEFAULT_TYPE = 0;

    /**
     * Filled from the arguments in onViewCreated, which runs before onResume, so onResume and
     * onDismiss see the same type that was displayed.
     */
    public int type;

    /**
     * Puts the type in a fresh argument Bundle so it survives fragment recreation. A value
     * assigned directly to the type field is overwritten in onViewCreated whenever arguments
     * exist, so callers should use this factory.
     */
    public static InstructionDialog newInstance(int type) {
        InstructionDialog dialog = new InstructionDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed here because window features must be requested before the
        // dialog receives its content, which happens after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated with attachToRoot false because DialogFragment places it into the
        // dialog itself.
        return inflater.inflate(R.layout.fragment_dialog_instruction, container, false);
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a PermissionsSettingsFragment parent gets its switches reconciled; with any other
        // host the dialog simply closes.
        if (getParentFragment() instanceof PermissionsSettingsFragment) {
            PermissionsSettingsFragment fragment = (PermissionsSettingsFragment) getParentFragment();
            int type = this.type;
            // The whole reconcile step is skipped when the parent's accessibilitySwitch is null,
            // for example before its views exist.
            if (fragment.accessibilitySwitch != null) {
                // Listeners are cleared first so the setChecked calls below change the switches
                // silently instead of invoking the parent's onCheckedChanged.
                fragment.accessibilitySwitch.setOnCheckedChangeListener(null);
                fragment.deviceAdminSwitch.setOnCheckedChangeListener(null);
                if (fragment.unknownAppsSwitch != null) {
                    fragment.unknownAppsSwitch.setOnCheckedChangeListener(null);
                }
                if (fragment.overlaySwitch != null) fragment.overlaySwitch.setOnCheckedChangeListener(null);
                if (fragment.usageStatsSwitch != null) fragment.usageStatsSwitch.setOnCheckedChangeListener(null);

                // Each type unchecks only its own switch, and only if the permission is still
                // missing. For example, type 3 with device admin inactive unchecks
                // deviceAdminSwitch, while types 6, 7 and 8 change no switch.
                if (type == 1 || type == 2) {
                    if (!AppHealthUtils.isUninstallProtectionEnabled(fragment.context)) {
                        fragment.accessibilitySwitch.setChecked(false);
                    }
                } else if (type == 3) {
                    if (!fragment.isDeviceAdminActive()) fragment.deviceAdminSwitch.setChecked(false);
                } else if (type == 4) {
                    if (!fragment.hasOverlayPermission() && fragment.overlaySwitch != null) fragment.overlaySwitch.setChecked(false);
                } else if (type == 5) {
                    if (!fragment.hasUsageStatsPermission() && fragment.usageStatsSwitch != null) fragment.usageStatsSwitch.setChecked(false);
                } else if (type == 9) {
                    if (!fragment.canInstallUnknownApps() && fragment.unknownAppsSwitch != null) fragment.unknownAppsSwitch.setChecked(false);
                }

                // The parent fragment itself is the OnCheckedChangeListener, so attaching it again
                // restores normal handling of later user taps.
                fragment.accessibilitySwitch.setOnCheckedChangeListener(fragment);
                fragment.deviceAdminSwitch.setOnCheckedChangeListener(fragment);
                if (fragment.unknownAppsSwitch != null) fragment.unknownAppsSwitch.setOnCheckedChangeListener(fragment);
                if (fragment.overlaySwitch != null) fragment.overlaySwitch.setOnCheckedChangeListener(fragment);
                if (fragment.usageStatsSwitch != null) fragment.usageStatsSwitch.setOnCheckedChangeListener(fragment);

            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // This runs on every resume, including a return from another screen, so the check sees
        // changes made while the dialog was hidden.
        if (getContext() == null) return;

        // Close the dialog once the requested permission is in place.
        boolean hasPermission = false;

        switch (type) {
            case 1:
            case 2:
            // Types 1, 2 and 8 count as granted only if accessibility is on globally and the
            // colon-separated enabled-services list contains "package/canonical class name" of
            // UninstallProtectionService, compared ignoring case. For example, with package p the
            // entry must equal p plus "/" plus that class name.
            case 8: {
                if (getContext() == null) { hasPermission = false; break; }
                String service = getContext().getPackageName() + "/" + UninstallProtectionService.class.getCanonicalName();
                try {
                    int accessibilityEnabled = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
                    if (accessibilityEnabled == 1) {
                        String settingValue = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                        if (settingValue != null && settingValue.split(":").length > 0) {
                            for (String ss : settingValue.split(":")) {
                                if (ss.equalsIgnoreCase(service)) {
                                    hasPermission = true;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Settings.SettingNotFoundException e) {
                    // A missing ACCESSIBILITY_ENABLED setting counts as not granted rather than
                    // propagating the exception.
                    hasPermission = false;
                }
                break;
            }
            case 3:
                // Granted when the device policy manager reports the AdminReceiver component as an
                // active admin; a null manager counts as not granted.
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName cn = new ComponentName(getContext(), AdminReceiver.class);
                hasPermission = devicePolicyManager != null && devicePolicyManager.isAdminActive(cn);
                break;
            case 9:
                hasPermission = true;
                // canRequestPackageInstalls exists only from API 26, so on older versions type 9
                // is treated as granted and the dialog closes right away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    hasPermission = getContext().getPackageManager().canRequestPackageInstalls();
                }
                break;
            case 4:
                // Overlay permission can be queried only from API 23; below that type 4 stays
                // false and the dialog never closes by itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) hasPermission = Settings.canDrawOverlays(getContext());
                break;

            case 5: {
                if (getContext() == null) { hasPermission = false; break; }
                // Usage access is an app op rather than a runtime permission, so it is read
                // through AppOpsManager for this app's uid and package. Only MODE_ALLOWED counts,
                // so MODE_DEFAULT is treated as not granted.
                AppOpsManager appOps = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getContext().getPackageName());
                hasPermission = (mode == AppOpsManager.MODE_ALLOWED);
                break;
            }
            case 7:
                // Notification policy access is queryable only from API 23; an older platform or a
                // null manager leaves type 7 not granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) hasPermission = nm.isNotificationPolicyAccessGranted();
                }
                break;
        }

        // Types without a case here, such as 6, keep hasPermission false and close only through
        // the buttons. Dismissing here also triggers the switch reconciliation in onDismiss.
        if (hasPermission) dismiss();
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            // Sized once the dialog exists: full screen width, with height fitting the content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A transparent window background lets the inflated layout supply the visible background.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The type is read before any text is set. A missing key falls back to 2, the
        // accessibility instructions, while missing arguments leave the field's current value.
        if (getArguments() != null) type = getArguments().getInt(ARG_TYPE, 2);

        TextView txtTitle = view.findViewById(R.id.txtInstructionTitle);
        TextView txtBody = view.findViewById(R.id.txtInstructionBody);
        Button btnAction1 = view.findViewById(R.id.btnAction1);
        Button btnAction2 = view.findViewById(R.id.btnAction2);
        Button btnCancel = view.findViewById(R.id.btnCancel);

        // Each branch sets the title, body and first button label, hides the second button, and
        // gives the first button a PermissionClickHandler whose code differs from the type. For
        // example, type 8 uses code 0, types 1 and 2 use 1, type 3 uses 4 and type 6 uses 5.
        if (type == 8) {
            txtTitle.setText("Re-activate Accessibility");
            txtBody.setText("Junior Secure's accessibility service needs to be refreshed.\n\n" +
                           "The service appears enabled in settings but is not currently active. This can happen after the phone has been idle for a few days.\n\n" +
                           "To fix this:\n\n" +
                           "1. Tap 'Open Settings' below.\n\n" +
                           "2. Find 'Junior Secure' and turn its switch OFF.\n\n" +
                           "3. Wait 2 seconds.\n\n" +
                           "4. Turn the switch back ON.\n\n" +
                           "This will properly reconnect the service.");
            btnAction1.setText("Open Settings");
            btnAction2.setVisibility(View.GONE);
            btnAction1.setOnClickListener(new PermissionClickHandler(this, 0));
        } else if (type == 1 || type == 2) {
            txtTitle.setText("Enable Accessibility");
            txtBody.setText("To protect the app and gracefully pause distracting games, Junior Secure needs Accessibility access.\n\n" +
                           "1. Tap 'Open Settings' below.\n\n" +
                           "2. Find and select 'Junior Secure'.\n\n" +
                           "3. Turn the switch to ON.\n\n" +
                           "(Note: On newer devices, you may first need to allow restricted settings for this app in your device's App Info menu).");
            btnAction1.setText("Open Settings");
            btnAction2.setVisibility(View.GONE);
            btnAction1.setOnClickListener(new PermissionClickHandler(this, 1));
        } else if (type == 6) {
            txtTitle.setText("Content Filtering VPN");
            txtBody.setText("A local VPN is used to route DNS traffic through family-safe servers. No internet traffic is logged or sent to Junior Secure servers.\n\n" +
                           "1. Tap 'Enable VPN' below.\n\n" +
                           "2. When prompted by Android, tap 'OK' to allow the connection request.");
            btnAction1.setText("Enable VPN");
            btnAction2.setVisibility(View.GONE);
            btnAction1.setOnClickListener(new PermissionClickHandler(this, 5));
        } else if (type == 3) {
            txtTitle.setText("Device Administrator");
            txtBody.setText("Junior Secure uses Device Administrator only so the parent can remotely lock the child's screen when needed (e.g. during bedtime).\n\n" +
                           "This permission is ONLY used for screen locking — it does NOT wipe or encrypt the device.\n\n" +
                           "1. Tap 'Activate Device Admin' below.\n\n" +
                           "2. You will be taken to a system screen.\n\n" +
                           "3. Tap 'Activate this device admin app'.");
            btnAction1.setText("Activate Device Admin");
            btnAction2.setVisibility(View.GONE);
            btnAction1.setOnClickListener(new PermissionClickHandler(this, 4));
        } else if (type == 7) {
            txtTitle.setText("Do Not Disturb Access");
            txtBody.setText("Junior Secure needs this permission to enforce 'Bedtime Mode' and block incoming calls/notifications when active.\n\n" +
                           "1. Tap 'Open Settings' below.\n\n" +
                           "2. Scroll down and find 'Junior Secure' in the list.\n\n" +
                           "3. Tap it and turn the switch ON.");
            btnAction1.setText("Open Settings");
            btnAction2.setVisibility(View.GONE);
            btnAction1.setOnClickListener(new PermissionClickHandler(this, 6));
        } else if (type == 4) {
            txtTitle.setText("Display Over Other Apps");
            txtBody.setText("Junior Secure needs the 'Display Over Other Apps' permission to show a PIN lock screen that prevents your child from uninstalling the app or accessing blocked apps.\n\n" +
                           "1. Tap 'Open Settings' below.\n\n" +
                           "2. Scroll down and find 'Junior Secure' in the list.\n\n" +
                           "3. Tap it and turn the switch ON.");
            btnAction1.setText("Open Settings");
            btnAction2.setVisibility(View.GONE);
            btnAction1.setOnClickListener(new PermissionClickHandler(this, 2));
        } else if (type == 5) {
            txtTitle.setText("Usage Tracking");
            txtBody.setText("Junior Secure needs to monitor which apps are actively open to protect your child.\n\n" +
                           "1. Tap 'Open Settings' below.\n\n" +
                           "2. Find and select 'Junior Secure' in the list.\n\n" +
                           "3. Turn 'Permit usage access' ON.");
            btnAction1.setText("Open Settings");
            btnAction2.setVisibility(View.GONE);
            btnAction1.setOnClickListener(new PermissionClickHandler(this, 3));
        } else if (type == 9) {
            txtTitle.setText("Install App Updates");
            txtBody.setText("To ensure your child is always protected, Junior Secure needs to automatically install critical updates in the background.\n\n" +
                           "1. Tap 'Open Settings' below.\n\n" +
                           "2. Find and turn ON 'Allow from this source'.");
            btnAction1.setText("Open Settings");
            btnAction2.setVisibility(View.GONE);
            btnAction1.setOnClickListener(new PermissionClickHandler(this, 7));
        }

        // Cancel is wired with code 8 for every type, so even an unmatched type can be closed.
        btnCancel.setOnClickListener(new PermissionClickHandler(this, 8));
    }

}
