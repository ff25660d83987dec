/*
 * Runs when a task succeeds and writes to the given SharedPreferences, ignoring the result object.
 * The two constructor strings mean different things per mode: in mode 0, bankName is the app and
 * key is the refusal key, while in any other mode they are the content hash and its date.
 */
package com.jalrenix.app.utils;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Mode 0 records that the parent alert for a bank app refusal was written and drops
 * older refusal keys of that app; any other mode stores the AI metrics content hash
 * and its date.
 */
public final class PrefsWriteListener implements OnSuccessListener {

    public final int mode;
    public final SharedPreferences prefs;
    public final String bankName;
    public final String key;

    /**
     * writeTarget is stored as bankName and allowed as key.
     */
    public PrefsWriteListener(SharedPreferences prefs, String writeTarget, String allowed, int mode) {
        this.mode = mode;
        this.prefs = prefs;
        this.bankName = writeTarget;
        this.key = allowed;
    }

    @Override
    public final void onSuccess(Object result) {
        switch (mode) {
            case 0:
                SharedPreferences.Editor editor = prefs.edit();
                String prefix = androidx.activity.result.LogAndTextHelpers.joinThree("bankA11yRefusal_", bankName, "_");
                // Removals are only staged on the editor and take effect at apply, after the loop
                // over the getAll result ends.
                for (String storedKey : prefs.getAll().keySet()) {
                    // The current key is spared even when it starts with the prefix, so only older
                    // refusal keys are dropped.
                    if (storedKey.startsWith(prefix) && !storedKey.equals(key)) {
                        editor.remove(storedKey);
                    }
                }
                // One apply commits the staged removals together with the new true flag.
                editor.putBoolean(key, true).apply();
                // After the write, the key is also removed from RefusalDetector.reportedApps.
                RefusalDetector.reportedApps.remove(key);
                Log.w("BankAppRefusal", "D46: parent alert written for " + bankName);
                return;
            default:
                // Both values are written through one editor, so they are applied together.
                prefs.edit()
                        .putString("ai_metrics_content_hash", bankName)
                        .putString("ai_metrics_content_hash_date", key)
                        .apply();
                return;
        }
    }
}
