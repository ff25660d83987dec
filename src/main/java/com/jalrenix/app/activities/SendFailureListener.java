/*
 * Handles a failed SOS send. It clears lastSyncAt and stops polling only when the failure belongs
 * to the latest SOS attempt. It then restores the SOS screen of whichever ChildSignedInActivity is
 * current, so the child can retry or use the fallback contacts shown with the captured
 * coordinates.
 */
package com.jalrenix.app.activities;

import com.google.android.gms.tasks.OnFailureListener;
import com.jalrenix.app.utils.AutostartHelper;

/**
 * SOS write failure: resets the send state, shows the failure message,
 * re-enables the SOS button and shows the fallback contacts together with
 * the captured coordinates.
 */
public final class SendFailureListener implements OnFailureListener {
    public final ChildSignedInActivity activity;
    /**
     * Time of the attempt this listener belongs to; it is compared with lastSosCheckMillis.
     */
    public final long sentAt;
    public final double latitude;
    public final double longitude;

    public SendFailureListener(ChildSignedInActivity activity, long sentAt, double latitude,
            double longitude) {
        this.activity = activity;
        this.sentAt = sentAt;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final void onFailure(Exception e) {
        ChildSignedInActivity localThis = activity;
        long sentAt = this.sentAt;
        double lat = latitude;
        double lng = longitude;
        localThis.lastSyncAt = 0L;
        // Polling stops only if this attempt's timestamp still equals the static
        // lastSosCheckMillis. A failure from an older attempt leaves a newer attempt's polling
        // running.
        if (sentAt == ChildSignedInActivity.lastSosCheckMillis) {
            ChildSignedInActivity.pollingActive = false;
        }
        // The UI updates go to currentActivityOrThis, so a failure that arrives after the activity
        // was replaced updates the live screen. lastSyncAt is reset on both objects.
        localThis = activity.currentActivityOrThis();
        localThis.lastSyncAt = 0L;
        // Removing the retry runnable stops a pending automatic resend from firing after the
        // failure is shown.
        localThis.mainHandler.removeCallbacks(localThis.sosRetryRunnable);
        localThis.sosStatusText.setVisibility(android.view.View.VISIBLE);
        localThis.sosStatusText
                .setText("❌ Failed to send. Try again, or call your parent below.");
        localThis.sosStatusText
                .setTextColor(0xFFDC2626);
        localThis.sosButton.setEnabled(true);
        localThis.sosButton.animate().alpha(1.0f).setDuration(200).start();
        AutostartHelper.showSosOptions(
                localThis, localThis.sosFallbackLayout, localThis.childName, lat, lng);
    }
}
