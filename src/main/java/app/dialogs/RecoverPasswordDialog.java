/*
 * Asks for an email address to reset a password, with recover and cancel buttons. onViewCreated
 * casts the host activity to AuthCallback, sizes the window and clears its background, binds the
 * email input, and attaches RecoverPasswordClickListener with action 0 for recover and 1 for
 * cancel. The click listener reads emailInput and listener, and both are set only in
 * onViewCreated.
 */
package app.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jalrenix.app.kids.R;

import listeners.AuthCallback;

public class RecoverPasswordDialog extends DialogFragment {
    public EditText emailInput; // The user's email address to recover their password.
    /**
     * The click listener further casts this to LoginActivity, so hosting the dialog elsewhere
     * throws ClassCastException on recover.
     */
    public AuthCallback listener; // The listener callback to handle events like button clicks.

    /**
     * Constructor
     */
    public RecoverPasswordDialog() {

    }


    /**
     * Removed the header title
     */

    @NonNull
    @Override
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog (savedInstanceState);
        dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate (R.layout.fragment_dialog_recover_password, container, false); // Inflate the layout of dialog
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A host activity that does not implement AuthCallback throws ClassCastException here.
        listener = (AuthCallback) getActivity (); // The hosting activity receives the callbacks.
        getDialog ().getWindow ().setBackgroundDrawable (new ColorDrawable (Color.TRANSPARENT)); // Fully transparent background of dialog
        // Size is set at view creation, unlike the add-child and confirmation dialogs, which set
        // it in onStart.
        getDialog ().getWindow ().setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Dialog specifications

        emailInput = view.findViewById (R.id.txtRecoveryEmail);

        Button recoverButton = view.findViewById (R.id.btnRecoverPassword);
        Button cancelButton = view.findViewById (R.id.btnCancelRecoverPassword);

        // Set up the confirmation and cancel button
        recoverButton.setOnClickListener (new RecoverPasswordClickListener (this, 0));
        cancelButton.setOnClickListener (new RecoverPasswordClickListener (this, 1));

    }

}
