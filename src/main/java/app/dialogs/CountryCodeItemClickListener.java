/*
 * When a country entry is chosen from the autocomplete list, copies its dial code into the phone
 * field and clears the phone error.
 */
package app.dialogs;

import android.view.View;
import android.widget.AdapterView;

import com.google.android.material.textfield.TextInputLayout;

// Click listener for country code autocomplete items
public final class CountryCodeItemClickListener implements AdapterView.OnItemClickListener {
    public final AddChildDialog owner;
    public final String[] countryCodes;
    public final TextInputLayout phoneLayout;

    public CountryCodeItemClickListener(AddChildDialog dialog, String[] countries, TextInputLayout layout) {
        this.owner = dialog;
        this.countryCodes = countries;
        this.phoneLayout = layout;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int pos, long id) {
        AddChildDialog dialog = this.owner;
        // pos indexes countryCodes directly, so the list's item order must match this array.
        String selected = this.countryCodes[pos];

        int startIndex = selected.indexOf("(+");
        if (startIndex != -1) {
            // Keeps the text from just after "(" up to, but not including, the last character. For
            // example, "India (+91)" gives "+91", and the field becomes "+91 " with the cursor at
            // the end. An entry without "(+" leaves the field unchanged.
            String dialCode = selected.substring(startIndex + 1, selected.length() - 1);
            dialog.phoneInput.setText(dialCode + " ");
            dialog.phoneInput.setSelection(dialog.phoneInput.getText().length());
            this.phoneLayout.setError(null);
        }
    }
}
