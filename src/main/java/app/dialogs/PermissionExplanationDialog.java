/*
 * Shows an explanation text for a permission, chosen from a request code in the fragment
 * arguments. The listener is the target fragment when one is set, otherwise the hosting activity,
 * and must implement LocationPermissionListener. OK reports the request code as accepted and
 * cancel reports the switch id as rejected, both through MultiActionClickListener, which also
 * dismisses.
 */
package app.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalrenix.app.kids.R;

import listeners.LocationPermissionListener;

public class PermissionExplanationDialog
extends DialogFragment {
    public LocationPermissionListener listener;
    /**
     * Set in onViewCreated; its text depends on the request code.
     */
    public TextView bodyText;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(1);
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_permission_explanation, viewGroup, false);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(-1, -2);
        }
    }

    @Override
    public final void onViewCreated(View rootView, Bundle bundle) {
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.bodyText = rootView.findViewById(R.id.txtPermissionBody);
        // A target fragment takes priority over the activity, so a fragment can receive the
        // result. Either cast throws ClassCastException if the chosen object lacks
        // LocationPermissionListener.
        this.listener = this.getTargetFragment() != null ? (LocationPermissionListener)this.getTargetFragment() : (LocationPermissionListener)this.getActivity();
        // The caller must supply arguments carrying both keys. A missing key reads as 0, which
        // falls to the generic text and sends 0 through the buttons.
        bundle = this.getArguments();
        int requestCode = bundle.getInt("com.jalrenix.app.utils.PERMISSION_REQUEST_CODE");
        int switchId = bundle.getInt("com.jalrenix.app.utils.SWITCH_ID");
        // Codes 6 to 12, 14 and 16 each have their own text. For example, 16 shows the background
        // location explanation, while 13 or 0 fall to the generic prompt.
        switch (requestCode) {
            default: {
                this.bodyText.setText(this.getString(R.string.please_allow_the_following_permissions));
                break;
            }
            case 16: {
                this.bodyText.setText(this.getString(R.string.background_location_permission_explanation));
                break;
            }
            case 14: {
                this.bodyText.setText(this.getString(R.string.please_enable_your_gps));
                break;
            }
            case 12: {
                this.bodyText.setText(this.getString(R.string.cant_start_the_fence_without_your_location));
                break;
            }
            case 11: {
                this.bodyText.setText(this.getString(R.string.phone_call_permission_explanation));
                break;
            }
            case 10: {
                this.bodyText.setText(this.getString(R.string.package_usage_permission_explanation));
                break;
            }
            case 9: {
                this.bodyText.setText(this.getString(R.string.overlay_permission_explanation));
                break;
            }
            case 8: {
                this.bodyText.setText(this.getString(R.string.write_settings_permission_explanation));
                break;
            }
            case 7: {
                this.bodyText.setText(this.getString(R.string.location_permission_explanation));
                break;
            }
            case 6: {
                this.bodyText.setText(this.getString(R.string.read_contacts_explanation));
                break;
            }
        }
        // The two buttons carry different values: code 0 sends requestCode to
        // onPermissionAccepted, and code 1 sends switchId to onPermissionRejected.
        rootView.findViewById(R.id.btnOkPermission).setOnClickListener(new MultiActionClickListener(this, requestCode, 0));
        rootView.findViewById(R.id.btnCancelPermission).setOnClickListener(new MultiActionClickListener(this, switchId, 1));
    }
}
