/*
 * Handles both buttons of LanguageSelectionDialog, one instance per button, told apart by the
 * action code given at construction.
 */
package app.dialogs;

import android.view.View;

public final class DialogButtonListener
implements View.OnClickListener {
    public final int action;
    public final LanguageSelectionDialog dialog;

    public DialogButtonListener(LanguageSelectionDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        LanguageSelectionDialog languageSelectionDialog = this.dialog;
        // Action 0 passes the spinner's selected item text to the dialog's listener and then
        // dismisses; every other code only dismisses. Both paths rely on onViewCreated having set
        // listener and languageSpinner.
        switch (this.action) {
            case 0: {
                languageSelectionDialog.listener.onLanguageSelected(languageSelectionDialog.languageSpinner.getSelectedItem().toString());
                languageSelectionDialog.dismiss();
                return;
            }
            default:
        }
        languageSelectionDialog.dismiss();
    }
}
