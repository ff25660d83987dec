/*
 * Outcome handling for the on-screen (visual) incident timeline. The write of a timeline row ends
 * here: a success is logged, a failure goes to logDiagnosticsFailure, so the row can be written
 * again by the next sync. No image model ships with the app, so nothing here classifies images.
 */
package com.jalrenix.app.ai;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.jalrenix.app.utils.AppHealthUtils;

public final class VisualAIManager {
    private static final String TAG = "VisualAI";

    /** Time of the last timeline row known to be stored (0 = none yet). */
    public static volatile long lastTimelineWriteAt = 0L;

    private VisualAIManager() {
    }

    /** Completion of a timeline row written for the child. */
    public static void onTimelineWriteDone(String childUid, DatabaseReference ref, Task task) {
        String where = ref != null ? ref.getKey() : "?";
        if (task != null && task.isSuccessful()) {
            lastTimelineWriteAt = System.currentTimeMillis();
            Log.w(TAG, "timeline row " + where + " stored for child " + AppHealthUtils.describeUid(childUid));
            return;
        }
        Exception e = task != null ? task.getException() : null;
        logDiagnosticsFailure(e != null ? e : new IllegalStateException("timeline write " + where + " did not complete"));
    }

    /** Logs a failed diagnostics or timeline write; the caller commits nothing, so a retry is allowed. */
    public static void logDiagnosticsFailure(Exception e) {
        Log.w(TAG, "diagnostics write FAILED \u2014 nothing committed, retry allowed: "
                + (e != null ? e.getMessage() : "unknown"));
    }
}
