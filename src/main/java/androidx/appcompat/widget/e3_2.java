/*
 * The app's own text watchers, merged by the shrinker into one TextWatcher in this library
 * package; all act after the text changed. 2: the delete-account password re-checks whether the
 * delete button may be enabled. 3: the sign-up details' parent email, once it is a valid address,
 * is looked up under users/parents (FirebaseValueHandler id 2 reads the dialog back from b). 4:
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

public final class e3_2 implements TextWatcher {
    public final int a;
    /** The dialog or fragment that owns the field (read back by FirebaseValueHandler id 2). */
    public final Object b;

    public e3_2(Object target, int kind) {
        this.b = target;
        this.a = kind;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (this.a) {
            case 2:
                DeleteAccountDialog.updateConfirmButton((DeleteAccountDialog) this.b);
                return;
            case 3: {
                ExtraDetailsDialog dialog = (ExtraDetailsDialog) this.b;
                String email = s.toString().trim().toLowerCase(Locale.ROOT);
                if (dialog.usersReference == null || !AppHealthUtils.isValidEmail(email)) {
                    return;
                }
                dialog.usersReference.child("parents").orderByChild("email").equalTo(email)
                        .addListenerForSingleValueEvent(new FirebaseValueHandler(this, 2));
                return;
            }
            case 4: {
                AppsFragment fragment = (AppsFragment) this.b;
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
