/*
 * A single OnSuccessListener class whose behaviour is chosen by kind, with self and ackedTimestamp
 * carrying each caller's context. Kind 0 updates the SOS screen after the server acknowledges an
 * alert. Kind 1 forwards the result to LocalAIManager. Any other kind stores the timestamp in
 * SharedPreferences.
 */
package com.jalrenix.app.activities;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.jalrenix.app.ai.LocalAIManager;
import com.jalrenix.app.kids.R;

/** Shared OnSuccessListener: kind 0 handles the server's SOS acknowledgement, kind 1
 *  forwards to LocalAIManager, any other kind records when the root alert was sent. */
public final class AckSuccessListener implements OnSuccessListener {
    public final Object self;
    public final long ackedTimestamp;
    public final int kind;

    public AckSuccessListener(Object self, long ackedTimestamp, int kind) {
        this.kind = kind;
        this.self = self;
        this.ackedTimestamp = ackedTimestamp;
    }

    @Override
    public void onSuccess(Object result) {
        switch (kind) {
        case 0: {
            ChildSignedInActivity sender = (ChildSignedInActivity) self;
            // The acknowledgement counts only when its timestamp matches the latest SOS check. A
            // late acknowledgement for an older alert therefore cannot stop polling or cancel the
            // retry of a newer one.
            boolean covers = ackedTimestamp ==
                    ChildSignedInActivity.lastSosCheckMillis;
            // Polling stops only for a matching acknowledgement; a stale one leaves it running.
            if (covers) ChildSignedInActivity.pollingActive =
                    false;
            Log.w("ChildSignedInTAG", "SOS acknowledged by the server");
            ChildSignedInActivity child = sender.getActiveInstance();
            // The retry and the fallback layout are cleared only for the current alert, and the
            // success message below is shown only then.
            if (covers) {
                child.mainHandler.removeCallbacks(child.sosRetryRunnable);
                LinearLayout fallback =
                        child.sosFallbackLayout;
                if (fallback != null) {
                    fallback.removeAllViews();
                    fallback.setVisibility(android.view.View.GONE);
                }
            }
            if (!covers) break;
            // The UI is updated on currentActivityOrThis() rather than on the sender, in case a
            // newer activity instance is showing.
            child.sosStatusText
                    .setVisibility(android.view.View.VISIBLE);
            child.sosStatusText.setText(
                    "\u2705 Alert sent! Your parent has been notified.");
            child.sosStatusText.setTextColor(
                    ContextCompat.getColor(child,
                            R.color.success_green));
            child.sosButton.setEnabled(true);
            // Re-enable visually too
            child.sosButton.animate().alpha(1.0f).setDuration(200)
                    .start();
            // After 8000 ms a follow-up runnable is posted on the button, so that it is removed
            // along with the button's view.
            child.sosButton.postDelayed(new
                    ChildSignedInRunnable(child, 8),
                    8000);
            break; }
        case 1:
            // For this kind, self carries a String key and the task result is cast to Void.
            LocalAIManager.onTaskSuccess((String) self,
                    ackedTimestamp, (Void) result);
            break;
        default:
            SharedPreferences prefs = (SharedPreferences) self;
            // For this kind, self must be a SharedPreferences; apply() writes the timestamp in the
            // background without blocking.
            prefs.edit().putLong("root_last_notified", ackedTimestamp).apply();
        }
    }
}
