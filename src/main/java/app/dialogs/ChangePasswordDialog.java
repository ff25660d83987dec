/*
 * Collects the current password, a new password and its confirmation. onViewCreated binds the
 * three inputs and wires the change and cancel buttons to ChangePasswordButtonListener with codes
 * 0 and 1. That listener reads these public fields directly and reports success to the hosting
 * activity, which must implement ChangePasswordListener.
 */
package app.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.jalrenix.app.kids.R;

import listeners.ChangePasswordListener;

public class ChangePasswordDialog
extends DialogFragment {
    /**
     * Public so ChangePasswordButtonListener can read the inputs and set errors on them; all of
     * these stay null until onViewCreated runs.
     */
    public ChangePasswordListener listener;
    public EditText newPasswordInput;
    public EditText confirmPasswordInput;
    public EditText oldPasswordInput;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(1);
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_change_password, viewGroup, false);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Sizing waits for onStart, when the dialog window exists; the null checks skip it when
        // the fragment shows no dialog.
        if (this.getDialog() != null && this.getDialog().getWindow() != null) {
            this.getDialog().getWindow().setLayout(-1, -2);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // A transparent window background lets the inflated layout supply the visible background.
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The cast throws ClassCastException if the hosting activity does not implement
        // ChangePasswordListener.
        this.listener = (ChangePasswordListener)this.getActivity();
        this.oldPasswordInput = (EditText)view.findViewById(R.id.txtOldPassword);
        this.newPasswordInput = (EditText)view.findViewById(R.id.txtNewPassword);
        this.confirmPasswordInput = (EditText)view.findViewById(R.id.txtNewPasswordConfirmation);
        ((Button)view.findViewById(R.id.btnChangePassword)).setOnClickListener(new ChangePasswordButtonListener(this, 0));
        ((Button)view.findViewById(R.id.btnCancelChangePassword)).setOnClickListener(new ChangePasswordButtonListener(this, 1));
    }
}
