/*
 * Runs the location step of the permissions flow. It keeps a switch and a Next button in line with
 * whether location permission is held and location services are on. The switch listener starts a
 * disclosure dialog, whose buttons lead into requestLocationPermission. That method asks for fine
 * and coarse location with code 7, then for background location with code 16 on Android 10 and
 * later. onRequestPermissionsResult moves the flow along or, after a denial, shows a settings
 * dialog. Code 14 opens the system location settings, and onResume refreshes the switch and button
 * when the user returns.
 */
package app.monitor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.dialogs.PermissionExplanationDialog;
import listeners.LocationPermissionListener;
import com.jalrenix.app.interfaces.PermissionsFlowListener;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppHealthUtils;

public class LocationPermissionFragment extends Fragment implements LocationPermissionListener {

    /**
     * Used as index 0 and as the lower bound for the grant array length.
     */
    static final int NO_REQUEST = 0;

    public Button nextButton;
    public Switch locationSwitch;

    /**
     * All of these are captured in onViewCreated; the dialogs and permission checks rely on them
     * afterwards.
     */
    public FragmentActivity activity;
    public Context context;
    public View rootView;
    public FragmentManager fragmentManager;
    public PermissionsFlowListener callback;

    public LocationPermissionFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permissions_location, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getContext();
        activity = getActivity();
        rootView = view;
        fragmentManager = getFragmentManager();
        // The host activity must implement PermissionsFlowListener, or this cast throws.
        callback = (PermissionsFlowListener) activity;

        // Next button listener
        nextButton = view.findViewById(R.id.btnPermissionsLocationNext);
        nextButton.setOnClickListener(new PermissionClickListener(LocationPermissionFragment.this, 0));

        // Previous button listener
        Button prevButton = view.findViewById(R.id.btnPermissionsLocationPrev);
        prevButton.setOnClickListener(new PermissionClickListener(
                LocationPermissionFragment.this, 1));

        // Location switch
        locationSwitch = view.findViewById(R.id.switchLocationPermission);
        // At creation the switch reflects permission only; onResume also takes location services
        // into account.
        locationSwitch.setChecked(hasLocationPermission());
        locationSwitch.setOnCheckedChangeListener(new PermissionSwitchListener(
                LocationPermissionFragment.this, 0));

        updateNextButton();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 7 is the foreground request. Index 0 is ACCESS_FINE_LOCATION, the first permission
        // in the requested array.
        if (requestCode == 7) {
            // The length check guards against an empty result array, which Android delivers when
            // the request is interrupted.
            if (grantResults.length > NO_REQUEST && grantResults[NO_REQUEST] == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // Fine location is now granted, so requestLocationPermission sends the
                        // background request with code 16. The return skips the success toast
                        // until that second result arrives.
                        requestLocationPermission();
                        return;
                    }
                }
                Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                locationSwitch.setChecked(true);
                if (!AppHealthUtils.isLocationEnabled(context)) {
                    showPermissionExplanation(14,
                            locationSwitch.getId());
                }
            } else {
                // A false rationale after a denial usually means the system will not prompt again,
                // so the only path left is the settings dialog.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showSettingsDialog();
                } else {
                    Toast.makeText(context, getString(R.string.permission_denied),
                            Toast.LENGTH_SHORT).show();
                    locationSwitch.setChecked(false);
                }
            }
        } else if (requestCode == 16) {
            if (grantResults.length > NO_REQUEST && grantResults[NO_REQUEST] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                locationSwitch.setChecked(true);
                if (!AppHealthUtils.isLocationEnabled(context)) {
                    showPermissionExplanation(14,
                            locationSwitch.getId());
                }
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    showSettingsDialog();
                } else {
                    Toast.makeText(context, getString(R.string.permission_denied),
                            Toast.LENGTH_SHORT).show();
                    locationSwitch.setChecked(false);
                }
            }
        }
    }

    /**
     * Static helper that takes the fragment explicitly. It needs f.context, so it is only valid
     * after onViewCreated. setCancelable(false) makes the user pick one of the two buttons.
     */
    public static void showLocationDisclosure(LocationPermissionFragment f) {

        new AlertDialog.Builder(f.context)
                .setTitle("📍 Enable Location Access")
                .setMessage(
                        "To keep your child safe, KidShield needs access to this device's location at all times.\n\n" +
                        "When prompted, please select:\n" +
                        "\"Allow all the time\"\n\n" +
                        "This enables real-time safety tracking and alerts."
                )
                .setPositiveButton("Continue", new LocationDialogClickListener(
                        f, 2))
                .setNegativeButton("Not Now", new LocationDialogClickListener(
                        f, 3))
                .setCancelable(false)
                .show();
    }

    @Override
    public void onRequestCanceled(int switchId) {
        // The id must belong to a view under rootView; otherwise findViewById returns null and
        // setChecked throws.
        Switch s = rootView.findViewById(switchId);
        s.setChecked(false);
    }

    @Override
    public void openLocationSettings(int requestCode) {
        // Maps request codes to actions: 7 asks for foreground location, 16 for background
        // location, and 14 opens system location settings. Other codes are ignored.
        if (requestCode == 7) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    7);
        } else if (requestCode == 16) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    16);
        } else if (requestCode == 14) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /**
     * The null check allows this to be called before the view exists.
     */
    public final void updateNextButton() {
        if (nextButton != null) {

            boolean granted = hasLocationPermission();
            boolean locationOn = AppHealthUtils.isLocationEnabled(context);

            // Both conditions are required. For example, permission granted with GPS off leaves
            // Next disabled.
            boolean shouldEnable = granted && locationOn;
            nextButton.setEnabled(shouldEnable);
        }
    }

    /**
     * Coarse location is not considered. On Android 10 and later, background permission is also
     * required; for example, fine granted and background denied returns false.
     */
    public final boolean hasLocationPermission() {
        int flag = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);

        boolean fine = (flag == PackageManager.PERMISSION_GRANTED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean bg = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;

            return fine && bg;
        }

        return fine;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check current permission status and update switch
        if (locationSwitch != null) {

            boolean permissionGranted = hasLocationPermission();
            boolean locationEnabled = AppHealthUtils.isLocationEnabled(context);

            boolean fullyGranted = permissionGranted && locationEnabled;

            // Remove listener temporarily
            locationSwitch.setOnCheckedChangeListener(null);

            // Set correct state (location services must be on too)
            locationSwitch.setChecked(fullyGranted);

            // Re-attach listener
            locationSwitch.setOnCheckedChangeListener(new PermissionSwitchListener(
                    LocationPermissionFragment.this, 1));
        }

        updateNextButton();
    }

    /**
     * Does nothing when every needed permission is already held. Each call advances at most one
     * step, and the code 7 result handler calls back here for the background step.
     */
    public final void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request foreground location first
            requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    7);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request background location separately on Android 10+
                requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        16);
            }
        }
    }

    public final void showSettingsDialog() {
        // Non-cancelable, so the user has to choose Open Settings or Cancel; both are handled by
        // LocationDialogClickListener with modes 0 and 1.
        new AlertDialog.Builder(context)
                .setTitle("📍 Location Permission Needed")
                .setMessage("Location permission was not granted. Please enable it manually:\n\n" +
                        "1. Tap \"Open Settings\" below\n" +
                        "2. Tap \"Permissions\" → \"Location\"\n" +
                        "3. Select \"Allow all the time\"\n\n" +
                        "Then come back to this app.")
                .setPositiveButton("Open Settings", new LocationDialogClickListener(
                        LocationPermissionFragment.this, 0))
                .setNegativeButton("Cancel", new LocationDialogClickListener(
                        LocationPermissionFragment.this, 1))
                .setCancelable(false)
                .show();
    }

    public final void showPermissionExplanation(int requestCode, int switchId) {

        PermissionExplanationDialog dialog = new PermissionExplanationDialog();
        Bundle args = new Bundle();
        // The bundle always carries 14, and switchId tells the dialog which switch to act on
        // through this fragment's LocationPermissionListener methods.
        args.putInt("com.jalrenix.app.utils.PERMISSION_REQUEST_CODE", 14);
        args.putInt("com.jalrenix.app.utils.SWITCH_ID", switchId);
        dialog.setArguments(args);
        dialog.setCancelable(false); // Prevent accidental dismissal
        // Setting the target fragment lets the dialog reach this fragment through
        // getTargetFragment.
        dialog.setTargetFragment(LocationPermissionFragment.this,
                453);
        // Shown with the fragment manager captured in onViewCreated.
        dialog.show(fragmentManager, "com.jalrenix.app.utils.PERMISSION_EXPLANATION_FRAGMENT_TAG");
    }
}
