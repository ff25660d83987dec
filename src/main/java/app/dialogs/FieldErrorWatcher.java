/*
 * Clears the validation error under whichever add-child input has focus as soon as its text
 * changes. One instance is shared by all six inputs of AddChildDialog, so the callback arguments
 * cannot tell it which field fired. Instead it asks the owner which input holds focus and clears
 * that field's layout error. It reads the owner's input fields, so it must be created after those
 * fields are assigned.
 */
package app.dialogs;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

public final class FieldErrorWatcher implements TextWatcher {
    /**
     * Read on every keystroke to find the focused input; only its public input fields are used.
     */
    public final AddChildDialog owner;

    public final TextInputLayout nameLayout;
    public final TextInputLayout emailLayout;
    public final TextInputLayout passwordLayout;
    public final TextInputLayout ageLayout;
    public final TextInputLayout countryLayout;
    public final TextInputLayout phoneLayout;

    public FieldErrorWatcher(AddChildDialog owner, TextInputLayout nameLayout, TextInputLayout emailLayout, TextInputLayout passwordLayout, TextInputLayout ageLayout, TextInputLayout countryLayout, TextInputLayout phoneLayout) {
        this.owner = owner;
        this.nameLayout = nameLayout;
        this.emailLayout = emailLayout;
        this.passwordLayout = passwordLayout;
        this.ageLayout = ageLayout;
        this.countryLayout = countryLayout;
        this.phoneLayout = phoneLayout;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Focus decides which error is cleared, not the CharSequence argument, so a setText on an
     * unfocused field leaves that field's error in place.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clear the error of the input the user is typing in
        if (owner.nameInput.hasFocus()) {
            nameLayout.setError(null);
        }

        if (owner.emailInput.hasFocus()) {
            emailLayout.setError(null);
        }

        if (owner.passwordInput.hasFocus()) {
            passwordLayout.setError(null);
        }

        if (owner.ageInput.hasFocus()) {
            ageLayout.setError(null);
        }

        if (owner.countryInput.hasFocus()) {
            countryLayout.setError(null);
        }

        if (owner.phoneInput.hasFocus()) {
            phoneLayout.setError(null);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
