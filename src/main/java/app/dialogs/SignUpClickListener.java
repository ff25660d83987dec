/*
 * Reads the add-child form and checks every field, marking each failing one with its own error so
 * that all problems show at once. Only when every check passes does it put the button in a busy
 * state, show the progress bar and start Firebase account creation with the email and password.
 * The other form values are handed to SignUpCompleteListener.
 */
package app.dialogs;

import android.text.TextUtils;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import com.jalrenix.app.utils.AppHealthUtils;

// Validates the add-child form and creates the child account
public final class SignUpClickListener implements View.OnClickListener {
    public final AddChildDialog owner;
    public final TextInputLayout nameLayout;
    public final TextInputLayout emailLayout;
    public final TextInputLayout passwordLayout;
    public final TextInputLayout ageLayout;
    public final TextInputLayout countryLayout;
    public final TextInputLayout phoneLayout;

    public SignUpClickListener(
            AddChildDialog dialog,
            TextInputLayout name, TextInputLayout email, TextInputLayout password,
            TextInputLayout age, TextInputLayout country, TextInputLayout phone) {
        this.owner = dialog;
        this.nameLayout = name;
        this.emailLayout = email;
        this.passwordLayout = password;
        this.ageLayout = age;
        this.countryLayout = country;
        this.phoneLayout = phone;
    }

    @Override
    public final void onClick(View view) {
        AddChildDialog dialog = this.owner;
        String name = dialog.nameInput.getText().toString().trim();
        // The email is trimmed and lower-cased before both validation and account creation. The
        // password is not trimmed, so its spaces reach isValidPassword and account creation
        // unchanged.
        String email = dialog.emailInput.getText().toString().trim().toLowerCase();
        String password = dialog.passwordInput.getText().toString();
        String age = dialog.ageInput.getText().toString().trim();
        String country = dialog.countryInput.getText().toString().trim();
        String phone = dialog.phoneInput.getText().toString().trim();

        boolean isValid = true;

        // The name must be 1 to 15 characters after trimming.
        if (name.length() > 15 || name.equals("")) {
            this.nameLayout.setError("Please enter a valid name");
            isValid = false;
        }

        if (!AppHealthUtils.isValidEmail(email)) {
            this.emailLayout.setError("Please enter a valid email");
            isValid = false;
        }

        if (!AppHealthUtils.isValidPassword(password)) {
            this.passwordLayout.setError("Minimum 6 characters required");
            isValid = false;
        }

        if (TextUtils.isEmpty(age)) {
            this.ageLayout.setError("Age is required");
            isValid = false;
        } else {
            // The age must parse as an integer from 3 to 60 inclusive. For example, "2" and "61"
            // fail the range check, and "12a" fails parsing and gets its own message.
            try {
                int ageNum = Integer.parseInt(age);
                if (ageNum < 3 || ageNum > 60) {
                    this.ageLayout.setError("Enter a valid age (3-60)");
                    isValid = false;
                }
            } catch (NumberFormatException e) {
                this.ageLayout.setError("Enter a valid age");
                isValid = false;
            }
        }

        if (TextUtils.isEmpty(country)) {
            this.countryLayout.setError("Country is required");
            isValid = false;
        }

        // The phone value needs at least 7 characters after trimming, and the dial code and space
        // set by the country picker count toward that. For example, "+91 123" is exactly enough.
        if (TextUtils.isEmpty(phone) || phone.length() < 7) {
            this.phoneLayout.setError("Valid phone number is required");
            isValid = false;
        }

        // The button is disabled before the request so a second tap cannot start another creation.
        // SignUpCompleteListener re-enables it on failure.
        if (isValid) {
            dialog.confirmButton.setText("Creating...");
            dialog.confirmButton.setEnabled(false);
            dialog.progressBar.setVisibility(View.VISIBLE);
            dialog.auth.createUserWithEmailAndPassword(
                    email, password).addOnCompleteListener(
                    new SignUpCompleteListener(dialog, name, email, country, phone, age));
        }
    }
}
