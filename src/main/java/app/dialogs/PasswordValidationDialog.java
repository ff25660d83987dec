/*
 * Shows one password field with validate and cancel buttons. onViewCreated takes the hosting
 * activity as its DialogListener, binds the views, and attaches PasswordValidationButtonListener
 * with code 0 for validate and 1 for cancel. A successful check is reported only through that
 * listener.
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

import listeners.DialogListener;

public class PasswordValidationDialog
extends DialogFragment {
    /**
     * Filled from the hosting activity in onViewCreated; the cast throws ClassCastException if the
     * activity does not implement DialogListener.
     */
    public DialogListener listener;
    public EditText passwordInput;
    public Button validateButton;
    public Button cancelButton;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(1);
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_password_validation, viewGroup, false);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        // Sizing waits for onStart, when the window exists; the null checks skip it when there is
        // no dialog.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(-1, -2);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is set before the buttons are wired, so any click always finds it assigned.
        this.listener = (DialogListener)this.getActivity();
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.passwordInput = (EditText)view.findViewById(R.id.txtValidationPassword);
        this.validateButton = (Button)view.findViewById(R.id.btnValidation);
        this.cancelButton = (Button)view.findViewById(R.id.btnCancelValidation);
        this.validateButton.setOnClickListener(new PasswordValidationButtonListener(this, 0));
        this.cancelButton.setOnClickListener(new PasswordValidationButtonListener(this, 1));
    }
}
