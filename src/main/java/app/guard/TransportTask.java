/*
 * A delayed full-screen re-check posted by FullScreenGuard.scheduleRecheck. It runs the check
 * again only when no newer re-check was requested for the window since (its sequence number is
 * still the latest) and the activity is still alive.
 */
package app.guard;

import android.app.Activity;

import com.jalrenix.app.utils.FullScreenGuard;
import com.jalrenix.app.utils.WindowGuardState;

import java.lang.ref.WeakReference;

public final class TransportTask implements Runnable {
    public final int seq;
    public final WindowGuardState state;
    public final WeakReference<Activity> activityRef;
    public final String windowKey;

    public TransportTask(int seq, WindowGuardState state, WeakReference<Activity> activityRef, String windowKey) {
        this.seq = seq;
        this.state = state;
        this.activityRef = activityRef;
        this.windowKey = windowKey;
    }

    @Override
    public void run() {
        if (seq != state.requestSeq) return;
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        FullScreenGuard.scheduleCheck(windowKey, "recheck", activity);
    }
}
