/*
 * Dialog fragment that asks the user to confirm account deletion with a checkbox and their
 * password. The delete button starts disabled and half transparent, and updateConfirmButton
 * recomputes that state from the checkbox and the trimmed password text. The checkbox and
 * text-change listeners are given this dialog. Button clicks go to DeleteAccountClickListener,
 * which reads passwordField and calls back the hosting activity kept in listener.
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
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.FormFieldTextWatcher;
import androidx.fragment.app.DialogFragment;

import com.jalrenix.app.kids.R;

import app.callbacks.DeleteAccountListener;
import app.monitor.PermissionSwitchListener;

public class DeleteAccountDialog extends DialogFragment {
    public DeleteAccountListener listener;
    public EditText passwordField;
    public Button deleteButton;
    public Button cancelButton;
    public CheckBox confirmCheckBox;

    /**
     * The button is enabled only when the box is checked and the password has at least one
     * non-space character. For example, a checked box with "   " trims to length 0, so the button
     * stays disabled at alpha 0.5.
     */
    public static void updateConfirmButton(DeleteAccountDialog dialog) {
        boolean shouldEnable;
        if (dialog.confirmCheckBox.isChecked() && dialog.passwordField.getText().toString().trim().length() > 0) {
            shouldEnable = true;
        } else {
            shouldEnable = false;
        }
        dialog.deleteButton.setEnabled(shouldEnable);
        dialog.deleteButton.setAlpha(shouldEnable ? 1.0f : 0.5f);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE, and it must be requested before the dialog's
        // content is set.
        dialog.requestWindowFeature(1);
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_delete_account, container, false);
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. They are applied only once
            // the dialog and its window exist.
            getDialog().getWindow().setLayout(-1, -2);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The hosting activity must implement DeleteAccountListener, or this cast throws
        // ClassCastException.
        this.listener = (DeleteAccountListener) getActivity();

        // Bind UI
        passwordField = (EditText) view.findViewById(R.id.txtDeleteAccountPassword);
        deleteButton = (Button) view.findViewById(R.id.btnDeleteAccount);
        cancelButton = (Button) view.findViewById(R.id.btnCancelDeleteAccount);
        confirmCheckBox = (CheckBox) view.findViewById(R.id.checkConfirmDelete);

        // Initially disabled
        deleteButton.setEnabled(false);
        // Matches what updateConfirmButton gives for an unchecked box and empty text, so the first
        // look agrees with later updates.
        deleteButton.setAlpha(0.5f);

        // Checkbox listener
        confirmCheckBox.setOnCheckedChangeListener(new PermissionSwitchListener(this, 2));

        // Password field text watcher
        passwordField.addTextChangedListener(new FormFieldTextWatcher(this, 2));

        // Button listeners
        deleteButton.setOnClickListener(new DeleteAccountClickListener(this, 0));

        // Action 1 only dismisses; action 0 on the delete button runs the password check.
        cancelButton.setOnClickListener(new DeleteAccountClickListener(this, 1));
    }
}
