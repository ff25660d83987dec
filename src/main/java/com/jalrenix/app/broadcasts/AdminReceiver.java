/*
 * The device-admin component that backs uninstall protection. When admin is switched on or off it
 * records the change on the child's record (appDeleted = adminRemoved, through FirebaseValueHandler
 * 1 on a lookup by the child's email); losing admin also raises a tamper alert to the parent, and
 * the system's "deactivate?" screen shows a warning that the parent will be told.
 */
package com.jalrenix.app.broadcasts;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.activities.FirebaseValueHandler;
import com.jalrenix.app.utils.ParentalControlUtils;
import com.jalrenix.app.utils.TamperAlerts;

public class AdminReceiver extends DeviceAdminReceiver {
    private static final String TAG = "AdminReceiver";

    /** True once admin was switched off; written to the child's appDeleted flag. */
    public boolean adminRemoved = false;

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        adminRemoved = false;
        Log.w(TAG, "device admin enabled");
        reportAdminState(context);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return "Turning this off removes Junior Secure's protection. Your parent will be told.";
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        adminRemoved = true;
        Log.w(TAG, "device admin disabled");
        reportAdminState(context);
        TamperAlerts.raiseTamperAlert(context, "device_admin_disabled",
                "Device admin for Junior Secure was turned off on the child's phone, so the app can now be uninstalled.");
    }

    /** Writes adminRemoved into appDeleted of the child record that has this device's email. */
    public final void reportAdminState(Context context) {
        try {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            String email = user != null ? user.getEmail() : null;
            if (email == null || email.isEmpty()) {
                email = ParentalControlUtils.getKidSafeString(context, "com.jalrenix.app.utils.EMAIL", "");
            }
            if (email == null || email.isEmpty()) {
                return;
            }
            FirebaseDatabase.getInstance().getReference("users").child("childs")
                    .orderByChild("email").equalTo(email)
                    .addListenerForSingleValueEvent(new FirebaseValueHandler(this, 1));
        } catch (Throwable t) {
            Log.w(TAG, "admin state not reported: " + t.getMessage());
        }
    }
}
