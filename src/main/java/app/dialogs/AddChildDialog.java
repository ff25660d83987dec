/*
 * Shows the form a parent uses to add a child account: name, email, password, age, a country-code
 * dropdown and phone, with cancel and confirm buttons and a progress bar. onViewCreated wires
 * everything up. It gets a FirebaseAuth bound to a second FirebaseApp named Secondary, looks up
 * the inputs and their layouts, attaches one shared FieldErrorWatcher, fills the dropdown and
 * installs the click listeners. The confirm listener receives all six layouts, the same ones the
 * watcher clears as the user types. The public view fields stay null until onViewCreated runs.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.jalrenix.app.kids.R;

public class AddChildDialog extends DialogFragment {
    public static final int DEFAULT_VALUE = 0;

    // Dialog buttons, input fields and progressbar
    public EditText nameInput;
    public EditText emailInput;
    public EditText passwordInput;
    public EditText ageInput;
    /**
     * A dropdown rather than free text; its items come from the countryCodes array set up in
     * onViewCreated.
     */
    public MaterialAutoCompleteTextView countryInput;
    public EditText phoneInput;

    public AppCompatButton cancelButton;
    public AppCompatButton confirmButton;
    public ProgressBar progressBar;

    // Separate Firebase Authentication instance to not effect the current account
    public FirebaseAuth auth;

    /**
     * Constructor
     */
    public AddChildDialog() {

    }

    /**
     * Removed the header title
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog (savedInstanceState);
        // FEATURE_NO_TITLE has to be requested before the dialog's content is set, so it is done
        // here on the newly created dialog.
        dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate (R.layout.fragment_dialog_add_child, container, false); // Inflate the layout of dialog
    }

    @Override
    public final void onStart() {
        super.onStart ();

        if (getDialog () != null) {
            Window window = getDialog ().getWindow ();
            // Stretches the window to full width while its height follows the content; done in
            // onStart, when the dialog's window exists.
            if (window != null) window.setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // Dialog specifications
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Assumes the fragment is shown as a dialog; getDialog() must return a dialog with a
        // window here.
        getDialog ().getWindow ().setBackgroundDrawable (new ColorDrawable (Color.TRANSPARENT)); // Fully transparent background of dialog

        // Initialize Firebase authentication instance
        try {
            FirebaseApp app;
            try {
                // Reuses the Secondary app if an earlier opening of this dialog already created
                // it; getInstance throws IllegalStateException when no app of that name exists
                // yet.
                app = FirebaseApp.getInstance ("Secondary");
            } catch (IllegalStateException e) {
                // The secondary app copies the default app's options, so it reaches the same
                // Firebase project while keeping its own signed-in user apart from the default
                // one.
                FirebaseOptions options = FirebaseApp.getInstance ().getOptions ();
                app = FirebaseApp.initializeApp (requireContext (), options, "Secondary");
            }
            auth = FirebaseAuth.getInstance (app); // Assign the separate Instance
        } catch (Exception e) {
            e.printStackTrace ();
            // Whatever fails above, auth ends up set, falling back to the default app's instance.
            auth = FirebaseAuth.getInstance ();
        }

        // Initialize Dialog EditText input fields
        nameInput = view.findViewById (R.id.txtAddChildName);
        emailInput = view.findViewById (R.id.txtAddChildEmail);
        passwordInput = view.findViewById (R.id.txtAddChildPassword);
        ageInput = view.findViewById (R.id.txtAddChildAge);
        countryInput = view.findViewById (R.id.txtAddChildCountry);
        phoneInput = view.findViewById (R.id.txtAddChildPhone);

        // Initialize Dialog EditText input field's containers
        TextInputLayout nameLayout = view.findViewById (R.id.layoutName);
        TextInputLayout emailLayout = view.findViewById (R.id.layoutEmail);
        TextInputLayout passwordLayout = view.findViewById (R.id.layoutPassword);
        TextInputLayout ageLayout = view.findViewById (R.id.layoutAge);
        TextInputLayout countryLayout = view.findViewById (R.id.layoutCountry);
        TextInputLayout phoneLayout = view.findViewById (R.id.layoutPhone);

        // Setup text watchers for input fields
        FieldErrorWatcher textWatcher = new FieldErrorWatcher (this, nameLayout, emailLayout, passwordLayout, ageLayout, countryLayout, phoneLayout);
        nameInput.addTextChangedListener (textWatcher);
        emailInput.addTextChangedListener (textWatcher);
        passwordInput.addTextChangedListener (textWatcher);
        ageInput.addTextChangedListener (textWatcher);
        countryInput.addTextChangedListener (textWatcher);
        phoneInput.addTextChangedListener (textWatcher);

        // Country Code Dropdown Logic
        String[] countryCodes = {
                "India (+91)",
                "United States (+1)",
                "United Kingdom (+44)",
                "Canada (+1)",
                "Australia (+61)",
                "United Arab Emirates (+971)",
                "Saudi Arabia (+966)",
                "Germany (+49)"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<> (requireContext (), R.layout.item_dropdown, countryCodes);
        countryInput.setAdapter (adapter);

        // Set click listener to the country code dropdown
        countryInput.setOnClickListener (new DropdownClickListener (this, 0));
        // Gets the same countryCodes array as the adapter, so an item position maps to the same
        // label, plus countryLayout.
        countryInput.setOnItemClickListener (new CountryCodeItemClickListener (this, countryCodes, countryLayout));

        // Initialize Dialog buttons and progress bar
        cancelButton = view.findViewById (R.id.btnCancelAddChild);
        confirmButton = view.findViewById (R.id.btnAddChildConfirm);
        progressBar = view.findViewById (R.id.progressAddChild);

        // Set click listener to the Dialog buttons
        cancelButton.setOnClickListener (new DropdownClickListener (this, 1));
        // Receives all six layouts, the same ones the shared watcher clears.
        confirmButton.setOnClickListener (new SignUpClickListener (this, nameLayout, emailLayout, passwordLayout, ageLayout, countryLayout, phoneLayout));
    }
}
