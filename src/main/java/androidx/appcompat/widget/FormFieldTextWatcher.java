/*
 * The app's own text watchers, merged by the shrinker into one TextWatcher in this library
 * package; all act after the text changed. 2: the delete-account password re-checks whether the
 * delete button may be enabled. 3: the sign-up details' parent email, once it is a valid address,
 * is looked up under users/parents (FirebaseValueHandler id 2 reads the dialog back from target). 4:
 * the apps search box filters the list by the lower-cased text.
 */
package androidx.appcompat.widget;

import android.text.Editable;
import android.text.TextWatcher;

import app.dialogs.DeleteAccountDialog;
import app.dialogs.ExtraDetailsDialog;
import app.monitor.AppsFragment;

import com.jalrenix.app.activities.FirebaseValueHandler;
import com.jalrenix.app.utils.AppHealthUtils;

import java.util.Locale;

public final class FormFieldTextWatcher implements TextWatcher {
    public final int kind;
    /** The dialog or fragment that owns the field (read back by FirebaseValueHandler id 2). */
    public final Object target;

    public FormFieldTextWatcher(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (this.kind) {
            case 2:
                DeleteAccountDialog.updateConfirmButton((DeleteAccountDialog) this.target);
                return;
            case 3: {
                ExtraDetailsDialog dialog = (ExtraDetailsDialog) this.target;
                String email = s.toString().trim().toLowerCase(Locale.ROOT);
                if (dialog.usersReference == null || !AppHealthUtils.isValidEmail(email)) {
                    return;
                }
                dialog.usersReference.child("parents").orderByChild("email").equalTo(email)
                        .addListenerForSingleValueEvent(new FirebaseValueHandler(this, 2));
                return;
            }
            case 4: {
                AppsFragment fragment = (AppsFragment) this.target;
                // applyFilters compares against lower-cased app names.
                fragment.searchQuery = s.toString().trim().toLowerCase();
                fragment.applyFilters();
                return;
            }
            default:
                return;
        }
    }
}
