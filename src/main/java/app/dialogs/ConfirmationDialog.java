/*
 * Shows a title, a message, and confirm and cancel buttons, with texts taken from fragment
 * arguments under fixed keys. onViewCreated binds the views, casts the hosting activity to
 * ConfirmationListener and attaches ConfirmationClickListener to both buttons. That listener later
 * reads the public button, body and listener fields, so they must be set before either button is
 * pressed. The title and button text are optional, but the arguments bundle itself must be
 * present.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jalrenix.app.kids.R;

import listeners.ConfirmationListener;

public class ConfirmationDialog extends DialogFragment {
    // The dialog buttons
    public Button confirmButton;
    public Button cancelButton;

    // The text body view of the dialog
    public TextView bodyText;

    /**
     * Assigned in onViewCreated from the hosting activity; an activity that does not implement
     * ConfirmationListener causes a ClassCastException when the view is created.
     */
    public ConfirmationListener listener;

    /**
     * Constructor
     */
    public ConfirmationDialog() {

    }

    /**
     * Removed the Title of Dialog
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
        return inflater.inflate (R.layout.fragment_dialog_confirmation, container, false); // Inflate the layout of dialog
    }

    /**
     * Added the dialog specifications
     */
    @Override
    public final void onStart() {
        super.onStart ();

        if (getDialog () != null) {
            Window window = getDialog ().getWindow ();
            if (window != null) window.setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Dialog specifications
        }
    }

    /**
     * @param view               The view
     * @param savedInstanceState The passed state
     */
    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Fully transparent background of dialog
        getDialog ().getWindow ().setBackgroundDrawable (new ColorDrawable (Color.TRANSPARENT));

        // Initialize and subscribe the callback listener
        listener = (ConfirmationListener) getActivity ();
        // getArguments() is not null-checked, so the dialog must be created with an arguments
        // bundle.
        String msg = getArguments ().getString ("com.jalrenix.app.utils.CONFIRMATION_MESSAGE");
        String title = getArguments ().getString ("com.jalrenix.app.utils.CONFIRMATION_TITLE");
        String btnMsg = getArguments ().getString ("com.jalrenix.app.utils.CONFIRMATION_BTN_TEXT");

        // Initialize the views of dialog
        bodyText = view.findViewById (R.id.txtConfirmationBody);
        // A missing message leaves the body empty.
        bodyText.setText (msg);

        // Set up the confirmation and cancel button
        TextView titleView = view.findViewById (R.id.txtConfirmationTitle);
        // Without a title argument the layout's own title text stays.
        if (titleView != null && title != null) titleView.setText (title);

        confirmButton = view.findViewById (R.id.btnConfirm);
        // Likewise the confirm button keeps its layout text when no button text is passed.
        if (btnMsg != null && confirmButton != null) confirmButton.setText (btnMsg);
        // Action 0 confirms and action 1 cancels.
        confirmButton.setOnClickListener (new ConfirmationClickListener (this, 0));
        cancelButton = view.findViewById (R.id.btnCancelConfirm);
        cancelButton.setOnClickListener (new ConfirmationClickListener (this, 1));
    }
}
