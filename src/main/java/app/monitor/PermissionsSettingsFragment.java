/*
 * Last step of the child's permission set-up (step 4 in PermissionsActivity). It shows one switch
 * per system setting the protection needs: accessibility, device administrator, display over
 * other apps, usage access, running in the background (battery optimisation off) and installing
 * app updates. Turning a switch on opens the matching InstructionDialog, or for the battery switch
 * the PolicyDisclosureDialog, as child dialogs of this fragment; those dialogs turn the switch back
 * off when the setting is still missing. Each resume and the device-admin result (code 38) set the
 * switches back to the real state. On phones that restrict background pop-ups a button opens that
 * setting (MultiScreenClickListener mode 7). Finish and Back go through
 * PermissionNextClickListener.
 */
package app.monitor;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jalrenix.app.activities.MultiScreenClickListener;
import com.jalrenix.app.broadcasts.AdminReceiver;
import com.jalrenix.app.interfaces.PermissionsFlowListener;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.AutostartHelper;

import app.dialogs.InstructionDialog;
import app.dialogs.PolicyDisclosureDialog;
import callbacks.ActivityCallback;

public class PermissionsSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /** InstructionDialog types opened by the switches. */
    static final int TYPE_ACCESSIBILITY = 1;
    static final int TYPE_DEVICE_ADMIN = 3;
    static final int TYPE_OVERLAY = 4;
    static final int TYPE_USAGE_STATS = 5;
    static final int TYPE_UNKNOWN_APPS = 9;
    /** Request code PermissionClickHandler uses for the device-admin prompt started from here. */
    static final int REQUEST_DEVICE_ADMIN = 38;

    /**
     * Captured in onViewCreated. permissionCallback is the host activity, which the click
     * listeners cast to PermissionsActivity to change the step.
     */
    public Context context;
    public FragmentActivity activity;
    public PermissionsFlowListener permissionCallback;

    /** Null before onViewCreated; InstructionDialog and PolicyClickListener reset them after a refusal. */
    public Switch accessibilitySwitch;
    public Switch deviceAdminSwitch;
    public Switch overlaySwitch;
    public Switch usageStatsSwitch;
    public Switch batterySwitch;
    public Switch unknownAppsSwitch;
    public Button finishButton;
    public Button backgroundPopupButton;

    public PermissionsSettingsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permissions_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        activity = getActivity();
        // The host activity must implement PermissionsFlowListener, or this cast throws.
        permissionCallback = (PermissionsFlowListener) activity;

        accessibilitySwitch = view.findViewById(R.id.switchAccessibilityPermission);
        deviceAdminSwitch = view.findViewById(R.id.switchDeviceAdminPermission);
        overlaySwitch = view.findViewById(R.id.switchOverlayPermission);
        usageStatsSwitch = view.findViewById(R.id.switchUsageStatsPermission);
        batterySwitch = view.findViewById(R.id.switchBatteryPermission);
        unknownAppsSwitch = view.findViewById(R.id.switchUnknownAppsPermission);

        finishButton = view.findViewById(R.id.btnPermissionsSettingsFinish);
        finishButton.setOnClickListener(new PermissionNextClickListener(this, 0));
        Button backButton = view.findViewById(R.id.btnPermissionsSettingsPrev);
        backButton.setOnClickListener(new PermissionNextClickListener(this, 1));

        // The pop-up row is only for the makers whose phones hold back background pop-ups.
        if (AutostartHelper.isKnownOem()) {
            view.findViewById(R.id.layoutBackgroundPopup).setVisibility(View.VISIBLE);
            backgroundPopupButton = view.findViewById(R.id.btnBackgroundPopup);
            SharedPreferences prefs = context.getSharedPreferences("com.jalrenix.app.prefs", Context.MODE_PRIVATE);
            if (prefs.getBoolean("oem_bgpopup_done", false)) {
                // The same look MultiScreenClickListener gives the button once it has been used.
                backgroundPopupButton.setText("✓  Enabled");
                backgroundPopupButton.setBackgroundTintList(ColorStateList.valueOf(-16411031));
            }
            backgroundPopupButton.setOnClickListener(new MultiScreenClickListener(this, prefs, backgroundPopupButton, 7));
        }

        // States are set before the listeners are attached, so this cannot open any dialog.
        refreshSwitches();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings change in other screens while this one is paused.
        refreshSwitches();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DEVICE_ADMIN) {
            refreshSwitches();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Turning a switch off revokes nothing; only an off-to-on change asks for a setting.
        if (!checked) {
            return;
        }
        int id = button.getId();
        if (id == R.id.switchAccessibilityPermission) {
            if (!AppHealthUtils.isUninstallProtectionEnabled(context)) showInstruction(TYPE_ACCESSIBILITY);
        } else if (id == R.id.switchDeviceAdminPermission) {
            if (!isDeviceAdminActive()) showInstruction(TYPE_DEVICE_ADMIN);
        } else if (id == R.id.switchOverlayPermission) {
            if (!hasOverlayPermission()) showInstruction(TYPE_OVERLAY);
        } else if (id == R.id.switchUsageStatsPermission) {
            if (!hasUsageStatsPermission()) showInstruction(TYPE_USAGE_STATS);
        } else if (id == R.id.switchUnknownAppsPermission) {
            if (!canInstallUnknownApps()) showInstruction(TYPE_UNKNOWN_APPS);
        } else if (id == R.id.switchBatteryPermission) {
            if (!isIgnoringBatteryOptimizations()) showBatteryDisclosure();
        }
    }

    /** Shown as a child dialog, so that InstructionDialog finds this fragment as its parent. */
    public final void showInstruction(int type) {
        InstructionDialog.newInstance(type).show(getChildFragmentManager(), "InstructionDialog" + type);
    }

    /**
     * The prominent disclosure asked for before the battery-optimisation request. Accept opens
     * the system request for this package; decline turns batterySwitch off (PolicyClickListener).
     */
    public final void showBatteryDisclosure() {
        String appName = getString(R.string.app_name);
        PolicyDisclosureDialog dialog = new PolicyDisclosureDialog();
        Bundle args = new Bundle();
        args.putString("title", "Run in the background");
        args.putString("body", appName + " has to keep running in the background to apply the parent's "
                + "rules, such as app limits, bedtime and alerts, even when the screen is off.\n\n"
                + "Android's battery optimisation would stop it after a while. On the next screen, allow "
                + appName + " to ignore battery optimisation. This does not noticeably shorten "
                + "battery life.");
        args.putString("accept", "I Understand — Continue");
        dialog.setArguments(args);
        dialog.host = new ActivityCallback(this, 9);
        dialog.show(getChildFragmentManager(), "PolicyDisclosureDialog");
    }

    /** Every switch's setting is on; Finish asks for nothing more. */
    public final boolean allPermissionsGranted() {
        return AppHealthUtils.isUninstallProtectionEnabled(context)
                && isDeviceAdminActive()
                && hasOverlayPermission()
                && hasUsageStatsPermission()
                && isIgnoringBatteryOptimizations()
                && canInstallUnknownApps();
    }

    public final boolean isDeviceAdminActive() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(new ComponentName(context, AdminReceiver.class));
    }

    /** Always true below API 23, where the permission is granted at install. */
    public final boolean hasOverlayPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public final boolean hasUsageStatsPermission() {
        return AppHealthUtils.hasUsageStatsAccess(context);
    }

    /** Per-app install permission exists from API 26; before that there is nothing to ask. */
    public final boolean canInstallUnknownApps() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || context.getPackageManager().canRequestPackageInstalls();
    }

    /** Battery optimisation exists from API 23. */
    public final boolean isIgnoringBatteryOptimizations() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Sets every switch to its setting's real state with the listeners detached, then reattaches
     * them, and enables Finish only when everything is on. Does nothing before onViewCreated.
     */
    public final void refreshSwitches() {
        if (accessibilitySwitch == null) {
            return;
        }
        setSilently(accessibilitySwitch, AppHealthUtils.isUninstallProtectionEnabled(context));
        setSilently(deviceAdminSwitch, isDeviceAdminActive());
        setSilently(overlaySwitch, hasOverlayPermission());
        setSilently(usageStatsSwitch, hasUsageStatsPermission());
        setSilently(batterySwitch, isIgnoringBatteryOptimizations());
        setSilently(unknownAppsSwitch, canInstallUnknownApps());
        finishButton.setEnabled(allPermissionsGranted());
    }

    private void setSilently(Switch s, boolean checked) {
        s.setOnCheckedChangeListener(null);
        s.setChecked(checked);
        s.setOnCheckedChangeListener(this);
    }
}
