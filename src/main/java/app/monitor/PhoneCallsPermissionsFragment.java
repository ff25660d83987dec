/*
 * Runs one step of a permission setup flow with three switches: reading contacts, reading the call
 * log, and placing calls. Each switch starts out matching whether its permission is granted.
 * Turning a switch on asks the system for the permission, or first shows an explanation dialog
 * when the platform says a rationale is due. Permission results and every resume set the switches
 * back to the real grant state. Each of those paths ends in updateNextButton, so Next follows
 * actual grants rather than switch positions. The fragment is also the LocationPermissionListener,
 * whose openLocationSettings and onRequestCanceled complete or undo a request from outside.
 */
package app.monitor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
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

public class PhoneCallsPermissionsFragment extends Fragment
		implements CompoundButton.OnCheckedChangeListener,
		LocationPermissionListener {

	public static final int DEFAULT_REQUEST = 0;

	/**
	 * These fields are filled in onViewCreated and are null before it, which is why the result and
	 * resume handlers check the switches for null.
	 */
	public Context context;
	public FragmentActivity activity;
	public View rootView;
	public PermissionsFlowListener listener;
	public FragmentManager fragmentManager;
	public Switch contactsSwitch;
	public Switch callLogSwitch;
	public Switch callPhoneSwitch;
	public Button nextButton;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_permissions_phone_calls, container, false);
	}

	@Override
	public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		context = getContext();
		activity = getActivity();
		rootView = view;
		fragmentManager = getFragmentManager();
		// The cast throws ClassCastException unless the host activity implements
		// PermissionsFlowListener, so only such an activity can host this fragment.
		listener = (PermissionsFlowListener) activity;

		// Initialize Next Button
		nextButton = view.findViewById(R.id.btnPermissionsPhoneCallsNext);
                nextButton.setOnClickListener(new PermissionsNavListener(this, 0));

		// Initialize Back Button
		Button backButton = view.findViewById(R.id.btnPermissionsPhoneCallsPrev);
                backButton.setOnClickListener(new PermissionsNavListener(this, 1));

		// Read Contacts Switch
		contactsSwitch = rootView.findViewById(R.id.switchReadContactsPermission);
		// The state is set before the listener is attached two lines below, so this first
		// setChecked cannot start a permission request.
		boolean contactsGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
		contactsSwitch.setChecked(contactsGranted);
		contactsSwitch.setOnCheckedChangeListener(this);

		// Call Log Switch
		callLogSwitch = rootView.findViewById(R.id.switchCallLogPermission);
		boolean callLogGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
		callLogSwitch.setChecked(callLogGranted);
		callLogSwitch.setOnCheckedChangeListener(this);

		// Call Phone Switch
		callPhoneSwitch = rootView.findViewById(R.id.switchCallPhonePermission);
		// This switch follows CALL_PHONE alone, even though turning it on requests three
		// permissions.
		boolean callPhoneGranted = hasCallPhonePermission();
		callPhoneSwitch.setChecked(callPhoneGranted);
		callPhoneSwitch.setOnCheckedChangeListener(this);

		// Runs once all three switches exist, so Next starts disabled unless every permission was
		// already granted.
		updateNextButton();

	}


	@Override
	public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Codes 6, 15 and 11 match those used in onCheckedChanged and openLocationSettings. An
		// unknown code changes no switch but still refreshes Next.
		if (requestCode == 6) { // Read Contacts
			// Exactly one result is expected because code 6 asks for READ_CONTACTS alone. An empty
			// array counts as denied.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
				// Setting true re-enters onCheckedChanged, which finds the permission granted and
				// requests nothing. Setting false returns there at once.
				contactsSwitch.setChecked(true);
			} else {
				Toast.makeText(context, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
				contactsSwitch.setChecked(false);
			}
		} else if (requestCode == 15) { // Read Call Log
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
				if (callLogSwitch != null) callLogSwitch.setChecked(true);
			} else {
				Toast.makeText(context, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
				if (callLogSwitch != null) callLogSwitch.setChecked(false);
			}
        } else if (requestCode == 11) { // Call Phone
            // Code 11 asks for three permissions, so only the first result, CALL_PHONE, decides
            // the switch. For example, results granted, denied, denied still check it.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                if (callPhoneSwitch != null) callPhoneSwitch.setChecked(true);
            } else {
                Toast.makeText(context, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                if (callPhoneSwitch != null) callPhoneSwitch.setChecked(false);
            }
        }
		updateNextButton();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Grants can change in system settings while the fragment is paused, so each switch is
		// synced here. Listeners are attached by now, so a switch turning on calls
		// onCheckedChanged, which sees the grant and requests nothing.
		if (contactsSwitch != null) {
			contactsSwitch.setChecked(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
		}
		if (callLogSwitch != null) {
			callLogSwitch.setChecked(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
		}
		if (callPhoneSwitch != null) {
			callPhoneSwitch.setChecked(hasCallPhonePermission());
		}
		updateNextButton();
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		// Turning a switch off never revokes anything; only an off-to-on change can start a
		// request.
		if (!checked) return;

        int id = compoundButton.getId();
		if (id == R.id.switchReadContactsPermission) {
		    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				// When the platform reports a rationale is due, the explanation dialog is shown
				// instead of requesting right away.
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
					showPermissionExplanation(6, contactsSwitch.getId()); // 6 = Read Contacts request code
				} else {
					openLocationSettings(6);
				}
			}
		} else if (id == R.id.switchCallLogPermission) {
		    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALL_LOG)) {
					showPermissionExplanation(15, callLogSwitch.getId()); // 15 = Read Call Log request code
				} else {
					openLocationSettings(15);
				}
			}
        } else if (id == R.id.switchCallPhonePermission) {
            // No explanation dialog is used here. All three permissions are requested together
            // under code 11 and settled in onRequestPermissionsResult.
            if (!hasCallPhonePermission()) {
                // 11 = Call Phone request code
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_STATE}, 11);
            }
        }
	}
	
	@Override
	public final void onRequestCanceled(int id) {
		// The lookup searches only this fragment's view, so the id must be one of its switches;
		// otherwise s is null and setChecked throws. Unchecking fires onCheckedChanged, which
		// returns at once.
		Switch s = rootView.findViewById(id);
		s.setChecked(false);
	}
	
	@Override
	public final void openLocationSettings(int requestCode) {
    // Only codes 6 and 15 are handled; any other code, including 11, is ignored.
    if (requestCode == 6) { // Read Contacts
        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 6);
    } else if (requestCode == 15) { // Read Call Log
        requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, 15);
    }
    }

	public final boolean hasCallPhonePermission() {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
	}

	public final void showPermissionExplanation(int requestCode, int switchViewId) {
		PermissionExplanationDialog permExplanationDialog = new PermissionExplanationDialog();

		Bundle args = new Bundle();
		// The request code and switch id reach the dialog as arguments under these keys.
		args.putInt("com.jalrenix.app.utils.PERMISSION_REQUEST_CODE", requestCode);
		args.putInt("com.jalrenix.app.utils.SWITCH_ID", switchViewId);

		permExplanationDialog.setArguments(args);
		// Not cancelable, so a back press or outside tap cannot close it. Setting this fragment as
		// target gives the dialog a reference back to it.
		permExplanationDialog.setCancelable(false);
		permExplanationDialog.setTargetFragment(this, 453);
		permExplanationDialog.show(fragmentManager, "com.jalrenix.app.utils.PERMISSION_EXPLANATION_FRAGMENT_TAG");

	}

	public final void updateNextButton() {
		// Checks real grants rather than switch positions. For example, contacts and call log
		// granted with CALL_PHONE denied leaves Next disabled. The null check covers calls made
		// before onViewCreated.
		if (nextButton != null) {
			boolean contactsGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
			boolean callLogGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
			boolean callPhoneGranted = hasCallPhonePermission();
			nextButton.setEnabled(contactsGranted && callLogGranted && callPhoneGranted);
		}
    }
}
