/*
 * Runs the child device's permission setup as a sequence of fragments in one container. Each
 * fragment advances the flow by calling showPermissionStep through PermissionsFlowListener. Ids 0,
 * 1, 3 and 4 swap in a fragment, and 6 records that setup is complete and opens
 * ChildSignedInActivity. Back is ignored, so only these steps move the user forward.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.ParentalControlUtils;

import com.jalrenix.app.interfaces.PermissionsFlowListener;
import app.monitor.LocationPermissionFragment;
import app.monitor.MainPermissionsFragment;
import app.monitor.PermissionsSettingsFragment;
import app.monitor.PhoneCallsPermissionsFragment;

public class PermissionsActivity extends AppCompatActivity implements PermissionsFlowListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        // Request code 200. The result only reaches super, so a denial does not change the flow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, 200);
            }
        }

        // Only the first creation adds the opening fragment. After recreation, the FragmentManager
        // restores the current one, which avoids a duplicate.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.permissionFragmentContainer, new MainPermissionsFragment());
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The back button is ignored on this screen
    }

    @Override
    public void showPermissionStep(int stepId) {
        Fragment fragmentToShow = null;

        // Ids 2 and 5, and any id not listed, leave fragmentToShow null, so nothing happens.
        if (stepId == 0) {
            fragmentToShow = new MainPermissionsFragment();
        }
        else if (stepId == 1) {
            fragmentToShow = new PhoneCallsPermissionsFragment();
        }
        else if (stepId == 3) {
            fragmentToShow = new LocationPermissionFragment();
        }
        else if (stepId == 4) {
            fragmentToShow = new PermissionsSettingsFragment();
        }
        else if (stepId == 6) {
            // Step 6 clears the first-launch flag, records completion and its time in the app
            // prefs, and only then starts the child screen.
            ParentalControlUtils.putKidSafeBoolean(this, "com.jalrenix.app.utils.CHILD_FIRST_LAUNCH", false);
            getSharedPreferences("com.jalrenix.app.prefs", MODE_PRIVATE)
                    .edit()
                    .putBoolean("all_permissions_setup_done", true)
                    .putLong("setup_completed_at", System.currentTimeMillis())
                    .apply();
            startActivity(new Intent(this, ChildSignedInActivity.class));
        }

        if (fragmentToShow != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.permissionFragmentContainer, fragmentToShow);
            ft.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are only forwarded to super, so the setup steps do not depend on them.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
