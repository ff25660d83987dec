/*
 * Collects extra sign-up details in a title-less dialog whose window background is made
 * transparent, so only the inflated form is visible. onViewCreated binds the country dropdown,
 * phone field, and optional parent-email and child-age fields. It routes the country, submit and
 * cancel clicks to one ExtraDetailsClickListener, using codes 0, 1 and 2. extraFieldsHidden is
 * read only once, while the view is built, so it must be set before the dialog is shown. The host
 * activity becomes the callback only if it implements ExtraDetailsCallback.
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
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.FormFieldTextWatcher;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.kids.R;

/**
 * DialogFragment that collects additional sign-up details after Google Sign-In.
 */
public class ExtraDetailsDialog extends DialogFragment {

    /**
     * Assigned only in onViewCreated, so it is null until the view exists.
     */
    public DatabaseReference usersReference;

    public EditText parentEmailField;
    public MaterialAutoCompleteTextView autoCountry;
    public EditText txtPhoneNumber;
    public EditText childAgeField;

    /**
     * Stays null when the host activity does not implement ExtraDetailsCallback, so code using it
     * must check for null first.
     */
    public ExtraDetailsCallback host;
    /**
     * Defaults to true, which hides the parent email and child age rows; changing it after the
     * view is built does not change their visibility.
     */
    public boolean extraFieldsHidden = true;
    /**
     * True once the typed parent email was found under users/parents (FirebaseValueHandler 2);
     * submitting the extra fields needs it.
     */
    public boolean pending = false;

    @Override
    @NonNull
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before content is attached to the dialog, which is
        // why it is done right after super creates it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_dialog_google_extra_details, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // getDialog() is null when the fragment is used as an embedded view rather than a dialog,
        // so the window styling is skipped in that case.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        }

        // ── Firebase ──────────────────────────────────────────────────
        usersReference = FirebaseDatabase.getInstance().getReference("users");

        // ── Host activity callback ────────────────────────────────────
        if (getActivity() instanceof ExtraDetailsCallback) {
            host = (ExtraDetailsCallback) getActivity();
        }

        // ── Bind views ────────────────────────────────────────────────
        parentEmailField = view.findViewById(R.id.txtParentEmail);
        autoCountry    = view.findViewById(R.id.txtCountry);
        txtPhoneNumber = view.findViewById(R.id.txtPhoneNumber);
        childAgeField  = view.findViewById(R.id.txtChildAge);

        String[] countryList = {"India", "United States", "United Kingdom", "Canada", "Australia", "United Arab Emirates", "Saudi Arabia", "Germany"};
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(
                requireContext(), R.layout.item_dropdown, countryList);
        autoCountry.setAdapter(countryAdapter);
        // Passing false preselects the first country without filtering the adapter, so the
        // dropdown still lists every entry instead of only the one that matches the text.
        autoCountry.setText(countryList[0], false);
        autoCountry.setOnClickListener(new SignUpDialogClickListener(this, 0));

        View layoutParentEmail = view.findViewById(R.id.layoutParentEmail);
        View layoutChildAge    = view.findViewById(R.id.layoutChildAge);

        if (extraFieldsHidden) {
            layoutParentEmail.setVisibility(View.GONE);
            layoutChildAge.setVisibility(View.GONE);
        } else {
            layoutParentEmail.setVisibility(View.VISIBLE);
            layoutChildAge.setVisibility(View.VISIBLE);
            // The watcher on the parent email is attached only when that field is shown, so a
            // hidden field never triggers it.
            parentEmailField.addTextChangedListener(new FormFieldTextWatcher(this, 3));
        }

        // ── Buttons ───────────────────────────────────────────────────
        Button btnSubmit = view.findViewById(R.id.btnSubmitDetails);
        Button btnCancel = view.findViewById(R.id.btnCancelDetails);

        // Code 1 is submit and code 2 is cancel; the shared listener chooses its action from this
        // number.
        btnSubmit.setOnClickListener(new SignUpDialogClickListener(this, 1));
        btnCancel.setOnClickListener(new SignUpDialogClickListener(this, 2));
    }

}
