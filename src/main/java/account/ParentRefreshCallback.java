/*
 * Result of ActivationGuard.refreshParentAccountPhone's parent-contact lookup (kind 0, the only
 * one). A contact is stored in the "parent_account_phone" preferences with the time it was
 * fetched, which keeps the next lookup six hours away, and copied into ActivationGuard's cached
 * parent name and phone. Either way the in-flight flag is cleared. Runs on the lookup thread.
 */
package account;

import android.content.Context;
import android.util.Log;

import com.jalrenix.app.utils.ActivationGuard;
import com.jalrenix.app.utils.ClipPayload;
import com.jalrenix.app.utils.ResultCallback;

public final class ParentRefreshCallback implements ResultCallback {
    public final Context context;
    public final int kind;

    public ParentRefreshCallback(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    /**
     * The contact as ActivationGuard.parseParentAccount builds it: uri = parent uid,
     * description = phone number, pending = name; blank fields are null.
     */
    @Override
    public void onResult(ClipPayload contact) {
        try {
            if (contact == null) {
                Log.w("ParentAccountPhone", "refresh gave no parent contact");
                return;
            }
            String phone = contact.description != null ? (String) contact.description : "";
            String name = contact.pending != null ? (String) contact.pending : "";
            context.getApplicationContext()
                    .getSharedPreferences("parent_account_phone", Context.MODE_PRIVATE)
                    .edit()
                    .putString("name", name)
                    .putString("phone", phone)
                    .putLong("fetchedAt", System.currentTimeMillis())
                    .apply();
            ActivationGuard.sParentName = name;
            ActivationGuard.sParentPhone = phone;
        } finally {
            ActivationGuard.sParentRefreshRunning = false;
        }
    }

    @Override
    public void onError(String message) {
        ActivationGuard.sParentRefreshRunning = false;
        Log.w("ParentAccountPhone", "refresh failed: " + message);
    }
}
