/*
 * Platform calls kept in one place: the connectivity service lookup and the device-policy
 * permission calls that pause-hold uses to lock and release runtime permissions.
 */
package com.jalrenix.app.services;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;

public final class DeviceApiHelper {
    private DeviceApiHelper() {
    }

    public static Object getConnectivityManager(Context context) {
        return context.getSystemService(ConnectivityManager.class);
    }

    public static void setPermissionPolicyAutoGrant(DevicePolicyManager dpm, ComponentName admin) {
        dpm.setPermissionPolicy(admin, DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT);
    }

    public static void setPermissionPolicyPrompt(DevicePolicyManager dpm, ComponentName admin) {
        dpm.setPermissionPolicy(admin, DevicePolicyManager.PERMISSION_POLICY_PROMPT);
    }

    public static void setPermissionGrantGranted(DevicePolicyManager dpm, ComponentName admin, String pkg, String perm) {
        dpm.setPermissionGrantState(admin, pkg, perm, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
    }

    public static void setPermissionGrantDenied(DevicePolicyManager dpm, ComponentName admin, String pkg, String perm) {
        dpm.setPermissionGrantState(admin, pkg, perm, DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);
    }
}
