/*
 * Database write failure callback whose two int fields pick the action: operation 0 treats value
 * as an alert tier and undoes its in-memory claim before logging, while any other operation treats
 * value as a count of calls to retry and only logs.
 */
package app.security;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Failure listener for Firebase writes. Operation 0 rolls back the local suppression of an
 * alert tier so a later failed attempt can alert again; otherwise it logs a failed call-log upload.
 */
public final class WriteFailureListener implements OnFailureListener {
    public final int operation;
    public final int value;

    @Override
    public final void onFailure(Exception exception) {
        switch (this.operation) {
            case 0:
                int tier = this.value;
                // Dropping the tier from PinLockout.alertedTiers lets the next qualifying failed
                // attempt pass its set.add check and try the write again.
                PinLockout.alertedTiers.remove(Integer.valueOf(tier));
                androidx.activity.result.LogAndTextHelpers.logStepFailure(exception,
                        new StringBuilder("securityAlerts write failed for tier ").append(tier)
                                .append(" — suppression NOT committed, retry allowed: "), "PinValidationEngine");
                return;
            default:
                int callCount = this.value;
                androidx.activity.result.LogAndTextHelpers.logStepFailure(exception,
                        new StringBuilder("uploadCallLogs: write FAILED — high-water mark NOT advanced, ").append(callCount)
                                .append(" calls will be retried on the next sync: "), "MainServiceTAG");
                return;
        }
    }

    /**
     * Parameters arrive as (value, operation); PinLockout passes (tier, 0).
     */
    public WriteFailureListener(int value, int operation) {
        this.operation = operation;
        this.value = value;
    }
}
