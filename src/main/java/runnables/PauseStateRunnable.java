/*
 * Hands an internet-pause change to the screen that shows it, on the UI thread. Case 2: the
 * "Safe YouTube" screen switches to or from its paused page.
 */
package runnables;

import com.jalrenix.app.activities.YouTubeBlockedActivity;

public final class PauseStateRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean paused;

    public PauseStateRunnable(int kind, Object target, boolean paused) {
        this.kind = kind;
        this.target = target;
        this.paused = paused;
    }

    @Override
    public void run() {
        ((YouTubeBlockedActivity) target).onInternetPauseChanged(paused);
    }
}
