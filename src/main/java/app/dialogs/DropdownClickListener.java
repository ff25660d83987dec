/*
 * With action 0, a click opens the add-child dialog's country autocomplete list without any typing
 * needed; any other action dismisses that dialog.
 */
package app.dialogs;

import android.view.View;

// Shows the country dropdown or dismisses the dialog
public final class DropdownClickListener implements View.OnClickListener {
    public final int action;
    public final AddChildDialog owner;

    public DropdownClickListener(AddChildDialog owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                owner.countryInput.showDropDown();
                return;

            default:
                owner.dismiss();
                return;
        }
    }
}
