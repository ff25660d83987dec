/*
 * Runs as a posted task whose mode field picks one of two jobs. Mode 0 treats the context as a
 * ChildSignedInActivity and the payload as a status map. It clears the activity's pending-refresh
 * flag, shows screen time either from durationMs or from a one-shot Firebase read, renders the
 * statuses, and then starts any refresh that was queued in the meantime. Any other mode treats the
 * payload as a String tag and, through BootEnforcer, either records an unlocked event or schedules
 * enforcement for durationMs.
 */
package com.jalrenix.app.activities;

import android.content.Context;

import com.google.firebase.database.FirebaseDatabase;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Posted task with two modes: mode 0 refreshes the screen time and statuses shown by
 * {@link ChildSignedInActivity}; any other mode hands the payload string to BootEnforcer.
 */
public final class BootPolicy implements Runnable {
    /**
     * Picks the branch in run(). Mode 0 needs context to be a ChildSignedInActivity and payload a
     * HashMap; any other value needs payload to be a String, or the casts throw
     * ClassCastException.
     */
    public final int mode;
    public final Context context;
    public final Serializable payload;
    /**
     * Milliseconds. Mode 0 reduces it to whole seconds for display; other modes pass it unchanged
     * to scheduleEnforcement.
     */
    public final long durationMs;

    public BootPolicy(Context context, Serializable payload, long durationMs, int mode) {
        this.mode = mode;
        this.context = context;
        this.payload = payload;
        this.durationMs = durationMs;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        long durationMs = this.durationMs;
        Serializable payload = this.payload;
        Context context = this.context;
        switch (mode) {
            case 0:
                ChildSignedInActivity childSignedInActivity = (ChildSignedInActivity) context;
                HashMap statuses = (HashMap) payload;
                // Cleared before the lifecycle check, so a later refresh can still be posted when
                // this one is skipped because the activity is finishing.
                childSignedInActivity.isRefreshing.set(false);
                if (!childSignedInActivity.isFinishing() && !childSignedInActivity.isDestroyed()) {
                    if (statuses != null) {
                        try {
                            // Integer division: 999 ms gives 0 seconds and falls through to the
                            // stored-total read, while 1500 ms shows 1 second.
                            if (durationMs / 1000L > 0) {
                                childSignedInActivity.totalScreenTimeText.setText(childSignedInActivity.formatDuration(durationMs / 1000L));
                            }
                            else if (childSignedInActivity.childUid != null) {
                                // No live value: read today's stored total instead
                                String format = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                                // The read is asynchronous, so its result reaches
                                // ChildStatusListener with mode 1 after this method returns;
                                // renderStatuses below does not wait for it.
                                FirebaseDatabase.getInstance().getReference("users/childs").child(childSignedInActivity.childUid).child("wellbeingReports/daily/" + format + "/totalScreenTimeSeconds").addListenerForSingleValueEvent(new ChildStatusListener(childSignedInActivity, 1));
                            }
                            else {
                                childSignedInActivity.totalScreenTimeText.setText(childSignedInActivity.formatDuration(0L));
                            }
                            childSignedInActivity.showAppTimeLimits(childSignedInActivity.appList, statuses);
                        }
                        catch (Exception ex) {
                            // Failures from formatting, the lookup or rendering are logged here
                            // and do not skip the queued-refresh check below.
                            androidx.activity.result.LogAndTextHelpers.logError(ex, new StringBuilder("Failed to refresh screen time: "), "ChildSignedInTAG");
                        }
                    }
                    // getAndSet consumes the queued flag atomically, so one queued request starts
                    // one further refresh, even when statuses was null.
                    if (childSignedInActivity.refreshPending.getAndSet(false)) {
                        childSignedInActivity.refreshScreenTime();
                    }
                    return;
                }
                return;
            default:
                Context applicationContext = context.getApplicationContext();
                // Prefers the application context and falls back to the given context only when
                // getApplicationContext returns null.
                if (com.jalrenix.app.utils.BootEnforcer.isUserUnlocked(applicationContext == null ? context : applicationContext)) {
                    com.jalrenix.app.utils.BootEnforcer.enforce(context, 0, (((String) payload)) + "+unlocked");
                }
                else {
                    com.jalrenix.app.utils.BootEnforcer.waitForUnlock(context, ((String) payload), durationMs);
                }
        }
    }
}
