/*
 * Handles the three controls of ExtraDetailsDialog during sign-up: action 0 opens the country
 * dropdown, 1 validates and submits, and any other value cancels. When the extra child fields are
 * shown, submit needs a valid parent email with the dialog's pending flag set, then a whole-number
 * age from 3 to 60. On success it copies country, phone and age into SignUpActivity and calls
 * continueSignUp. Cancel deletes and signs out the current Firebase user and clears stored
 * preferences.
 */
package app.dialogs;

import android.view.View;
import android.widget.Toast;

import com.jalrenix.app.activities.SignUpActivity;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.ParentalControlUtils;

public final class SignUpDialogClickListener implements View.OnClickListener {
    public final int action;
    public final ExtraDetailsDialog dialog;

    public SignUpDialogClickListener(ExtraDetailsDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                dialog.autoCountry.showDropDown();
                return;
            case 1: {
                // Custom Logic for child validation
                boolean isValid = true;

                // When the extra fields are hidden, no check runs and submit always goes ahead.
                if (!dialog.extraFieldsHidden) {
                    String parentEmail = dialog.parentEmailField.getText().toString();
                    // A bad email format and a false pending flag both produce the same
                    // not-registered error.
                    if (!AppHealthUtils.isValidEmail(parentEmail) || !dialog.pending) {
                        dialog.parentEmailField.setError(dialog.getString(R.string.this_email_isnt_registered_as_parent));
                        dialog.parentEmailField.requestFocus();
                        isValid = false;
                    } else {
                        // Age is checked only after the email passes, so one tap shows at most one
                        // error.
                        String ageStr = dialog.childAgeField.getText().toString().trim();
                        if (ageStr.isEmpty()) {
                            dialog.childAgeField.setError("Age is required");
                            dialog.childAgeField.requestFocus();
                            isValid = false;
                        } else {
                            try {
                                int age = Integer.parseInt(ageStr);
                                // Bounds are inclusive: 3 and 60 pass, 2 and 61 fail.
                                if (age < 3 || age > 60) {
                                    dialog.childAgeField.setError("Enter a valid age (3-60)");
                                    dialog.childAgeField.requestFocus();
                                    isValid = false;
                                }
                            } catch (NumberFormatException e) {
                                // Non-numeric text such as 12a, or a number too large for int,
                                // ends up here.
                                dialog.childAgeField.setError("Enter a valid age");
                                dialog.childAgeField.requestFocus();
                                isValid = false;
                            }
                        }
                    }
                }

                if (isValid) {
                    if (dialog.host != null) {
                        String selectedCountryLabel = dialog.autoCountry.getText().toString().trim();
                        String phoneOnly = dialog.txtPhoneNumber.getText().toString().trim();

                        // With hidden extra fields an empty parent email is sent and the
                        // activity's age field is left untouched.
                        String parentEmail = "";
                        String childAge = null;

                        if (!dialog.extraFieldsHidden) {
                            // The parent email is lower-cased and trimmed, and the age goes over
                            // as its trimmed text, e.g. 7.
                            parentEmail = dialog.parentEmailField.getText().toString().toLowerCase().trim();
                            childAge = dialog.childAgeField.getText().toString().trim();
                        }

                        // Hand the details back to the sign-up screen
                        SignUpActivity activity = (SignUpActivity) dialog.host;
                        // Passing false stops the dropdown from filtering and popping up on this
                        // setText.
                        activity.countryField.setText(selectedCountryLabel, false);
                        activity.phoneField.setText(phoneOnly);
                        if (childAge != null) {
                            activity.ageField.setText(childAge);
                        }
                        activity.onUserAuthenticated(parentEmail);
                    }
                    // Dismisses even when no host is set; an invalid submit returns earlier and
                    // leaves the dialog open.
                    dialog.dismiss();
                }
                return;
            }
            default: {
                if (dialog.host != null) {
                    SignUpActivity activity = (SignUpActivity) dialog.host;
                    // Roll back the partially created account
                    if (activity.auth.getCurrentUser() != null) {
                        // Delete, sign-out and clearing prefs run only when a user is signed in.
                        activity.auth.getCurrentUser().delete();
                        activity.auth.signOut();
                        ParentalControlUtils.clearCachedIdentity(activity);
                    }
                    // The toast shows whether or not a user existed.
                    Toast.makeText(activity, "Sign-up cancelled or required details missing.", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
                return;
            }
        }
    }
}
