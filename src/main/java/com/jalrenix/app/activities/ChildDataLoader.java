/*
 * Several loaders share one values map, one pendingCount slot and one failed flag. Each loader
 * stores its key's value and decrements the counter; the loader whose decrement reaches zero
 * finishes the load, unless a read was cancelled. Finishing sets childName when a name was read.
 * When no parentUid was read, it starts a parent lookup by e-mail at most once per 24 hours and
 * keeps the time of that lookup in the parent_lookup preferences.
 */
package com.jalrenix.app.activities;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.ActivationGuard;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts down a fixed number of {@link ValueEventListener} reads and collects
 * their values by key. Once every read has reported without an error, the
 * collected values resolve the child name and the parent record.
 */
public final class ChildDataLoader implements ValueEventListener {
    public final Map values;
    public final String key;
    /**
     * The caller sets this to the number of loaders that share it; completion runs only when it
     * reaches exactly zero.
     */
    public final int[] pendingCount;
    /**
     * Set by the first cancellation. Once it is true, completion is skipped even after the count
     * reaches zero.
     */
    public final boolean[] failed;
    public final callbacks.ActivityCallback holder;

    public ChildDataLoader(HashMap values, String key,
                              int[] pendingCount, boolean[] failed,
                              callbacks.ActivityCallback holder) {
        this.values = values;
        this.key = key;
        this.pendingCount = pendingCount;
        this.failed = failed;
        this.holder = holder;
    }

    @Override
    public final void onDataChange(
            DataSnapshot snapshot) {
        Object rawValue = snapshot.getValue();
        // A null value stores nothing but still counts as a finished read, so a missing field does
        // not hold up completion.
        if (rawValue != null) {
            String value = String.valueOf(rawValue);
            values.put(key, value);
        }
        pendingCount[0]--;
        if (pendingCount[0] != 0 || failed[0])
            return;
        callbacks.ActivityCallback callback = holder;
        if (values.containsKey("name")) {
            String name = (String) values.get("name");
            // An empty or null name is ignored, which keeps the childName already set on the
            // activity.
            if (name != null && !name.isEmpty()) {
                ChildSignedInActivity activity = (ChildSignedInActivity) callback.target;
                activity.childName = name;
            }
        }
        boolean hasParentUid = values.containsKey("parentUid");
        if (hasParentUid) {
            ChildSignedInActivity activity = (ChildSignedInActivity) callback.target;
            String parentUid = (String) values.get("parentUid");
        } else {
            String email = null;
            if (values.containsKey("parentEmail")) {
                email = (String) values.get("parentEmail");
            }
            ChildSignedInActivity activity = (ChildSignedInActivity) callback.target;
            boolean pollingActive = ChildSignedInActivity.pollingActive;
            if (email != null && !email.isEmpty()) {
                android.content.SharedPreferences parentPrefs = activity.getSharedPreferences("parent_lookup", Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                long last = parentPrefs.getLong("emailSearchAt", 0L);
                boolean cooledDown;
                // No stored time means no lookup has been made yet. A negative elapsed time, for
                // example after the clock was moved back, also allows a lookup. A lookup made 20
                // hours ago gives 72,000,000 ms, below 86,400,000, so no new lookup starts.
                if (last <= 0L) {
                    cooledDown = true;
                } else {
                    long elapsed = now - last;
                    cooledDown = (elapsed < 0 || elapsed >= 86_400_000L);
                }
                if (cooledDown) {
                    // The time is saved before the lookup begins, so a lookup that fails still
                    // starts the 24-hour wait.
                    parentPrefs.edit().putLong("emailSearchAt", now).apply();
                    ActivationGuard.fetchParentContact(
                        new lookup.ParentEmailLookup(activity, email));
                }
            } else {
                String aboutPhone = AppHealthUtils
                        .describeUid(activity.childUid);
                Log.w("ChildSignedInTAG",
                        "No parentEmail found for child: " + aboutPhone);
            }
        }
    }

    @Override
    public final void onCancelled(DatabaseError error) {
        boolean[] failed = this.failed;
        // Only the first cancellation sets the flag and logs; later ones return at once.
        if (failed[0]) return;
        failed[0] = true;
        String aboutPhone = error.getMessage();
        Log.e("ChildSignedInTAG",
                "Failed to read child data: " + aboutPhone);
    }
}
