/*
 * Logs a failed Task for many different callers, each of which picks its message and log tag
 * through the integer action it passes in. Most branches pass the exception, a StringBuilder
 * holding a message prefix, and a tag to LogAndTextHelpers.logError or LogAndTextHelpers.logStepFailure. Others call Log.e or Log.w directly, or
 * hand the exception to LocalAIManager or VisualAIManager. The listener keeps no state and never
 * rethrows, so a failure leaves only a log entry. Several messages state that the caller committed
 * nothing and that a retry is allowed.
 */
package com.jalrenix.app.activities;

import com.jalrenix.app.ai.LocalAIManager;
import com.jalrenix.app.ai.VisualAIManager;

public final class FailureLoggingListener implements com.google.android.gms.tasks.OnFailureListener {
    /**
     * Selects the message and tag. Values 0 to 17 have their own branches, and every other value
     * logs the wellbeing-sync failure.
     */
    public final int action;

    public FailureLoggingListener(int action) {
        this.action = action;
    }

    @Override
    public void onFailure(Exception e) {
        switch (action) {
            case 0:
                // Actions 0 and 10 use the same FCM-token prefix and differ only in tag, so the
                // tag is what tells the two callers apart in the log.
                androidx.activity.result.LogAndTextHelpers.logError(e, new StringBuilder("Failed to save FCM token: "), "ParentActivityTAG");
                break;
            case 1:
                LocalAIManager.handleFailure(e);
                break;
            case 2:
                VisualAIManager.logDiagnosticsFailure(e);
                break;
            case 3:
                // Actions 3 and 17 also share their text and are told apart only by the
                // HeartbeatAlarmReceiver and HeartbeatWorker tags.
                androidx.activity.result.LogAndTextHelpers.logStepFailure(e, new StringBuilder("Failover heartbeat write FAILED — nothing committed, retry allowed: "), "HeartbeatAlarmReceiver");
                break;
            case 4:
                androidx.activity.result.LogAndTextHelpers.logStepFailure(e, new StringBuilder("writeAppIdentitiesOnce failed: "), "MainServiceTAG");
                break;
            case 5:
                // Passing e as the third argument makes Log.e include the stack trace along with
                // the message.
                android.util.Log.e("MainServiceTAG", "uploadContacts: write failed, baseline not recorded", e);
                break;
            case 6:
                androidx.activity.result.LogAndTextHelpers.logStepFailure(e, new StringBuilder("resync REST: could not get auth token: "), "MainServiceTAG");
                break;
            case 7:
                androidx.activity.result.LogAndTextHelpers.logStepFailure(e, new StringBuilder("T-DCR.47: installed-flag write failed: "), "MainServiceTAG");
                break;
            case 8:
                androidx.activity.result.LogAndTextHelpers.logStepFailure(e, new StringBuilder("Handler heartbeat write FAILED — lastHeartbeatWrittenAt left stale so failover takes over: "), "MainServiceTAG");
                break;
            case 9:
                e.getMessage();
                break;
            case 10:
                androidx.activity.result.LogAndTextHelpers.logError(e, new StringBuilder("Failed to save FCM token: "), "SosFCMService");
                break;
            case 11:
                android.util.Log.e("UninstallProtection", "Content alert write failed — cooldown NOT committed, retry allowed", e);
                break;
            case 12:
                // This is the only branch that logs at warning level instead of error.
                android.util.Log.w("UninstallProtection", "Firebase token refresh failed", e);
                break;
            case 13:
                androidx.activity.result.LogAndTextHelpers.logError(e, new StringBuilder("OTA check: no auth token: "), "AppUpdateManager");
                break;
            case 14:
                androidx.activity.result.LogAndTextHelpers.logStepFailure(e, new StringBuilder("ID token fetch failed — authoritative heartbeat not sent: "), "AuthoritativeHeartbeat");
                break;
            case 15:
                androidx.activity.result.LogAndTextHelpers.logStepFailure(e, new StringBuilder("ID token fetch failed — policy pull not sent: "), "AuthoritativePolicyPull");
                break;
            case 16:
                androidx.activity.result.LogAndTextHelpers.logStepFailure(e, new StringBuilder("liveness refresh FAILED — gate NOT advanced, run already anchored, will retry: "), "StatusLiveness");
                break;
            case 17:
                androidx.activity.result.LogAndTextHelpers.logStepFailure(e, new StringBuilder("Failover heartbeat write FAILED — nothing committed, retry allowed: "), "HeartbeatWorker");
                break;
            // The default also catches any unexpected action value, which would then be logged as
            // a wellbeing-sync failure.
            default:
                android.util.Log.e("SyncWellbeingWorker", "Failed to sync wellbeing summary — hash NOT recorded, will retry", e);
                break;
        }
    }
}
