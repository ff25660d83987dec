/*
 * Waits for the activity's decor view to draw and runs the queued task at the next draw. It stays
 * a draw listener until the fully-drawn reporter's flag is set or a 10-second deadline passes,
 * then removes itself by posting run().
 */
package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

public final class NextDrawTaskExecutor implements m_2, ViewTreeObserver.OnDrawListener, Runnable {
    public final ComponentActivity activity;
    /**
     * Deadline 10,000 ms of uptime after construction; onDraw removes the listener once it has
     * passed and no task is pending.
     */
    public final long deadlineUptimeMillis;
    /**
     * True while registered as a draw listener through r; it is cleared just before the removal is
     * posted.
     */
    public boolean drawListenerRegistered;
    public Runnable pendingTask;

    public NextDrawTaskExecutor(ComponentActivity componentActivity) {
        this.activity = componentActivity;
        this.deadlineUptimeMillis = SystemClock.uptimeMillis() + 10000;
        this.drawListenerRegistered = false;
    }

    @Override
    public final void execute(Runnable runnable) {
        this.pendingTask = runnable;
        View decorView = this.activity.getWindow().getDecorView();
        // Until r has registered the listener, the redraw is requested through a posted DeferredStepTask rather
        // than by invalidating directly.
        if (!this.drawListenerRegistered) {
            decorView.postOnAnimation(new DeferredStepTask(this, 1));
            return;
        }
        // invalidate is called only on the main thread; other threads request the redraw with
        // postInvalidate.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            decorView.invalidate();
        } else {
            decorView.postInvalidate();
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }

    @Override // android.view.ViewTreeObserver.OnDrawListener
    public final void onDraw() {
        Runnable runnable = this.pendingTask;
        if (runnable != null) {
            runnable.run();
            this.pendingTask = null;
            ComponentActivity componentActivity = this.activity;
            q_2 reporter = componentActivity.mFullyDrawnReporter;
            boolean z;
            // The reporter's flag c is read under its lock b; when it is set, the listener is
            // removed, since the task has already run.
            synchronized (reporter.b) {
                z = reporter.c;
            }
            if (z) {
                this.drawListenerRegistered = false;
                // Removal is posted rather than done here because ViewTreeObserver does not allow
                // removing a draw listener from inside onDraw.
                componentActivity.getWindow().getDecorView().post(this);
                return;
            }
            return;
        }
        // Stops listening once the deadline has passed.
        if (SystemClock.uptimeMillis() > this.deadlineUptimeMillis) {
            this.drawListenerRegistered = false;
            this.activity.getWindow().getDecorView().post(this);
        }
    }

    @Override // androidx.activity.m_2
    public final void r(View view) {
        if (this.drawListenerRegistered) {
            return;
        }
        this.drawListenerRegistered = true;
        view.getViewTreeObserver().addOnDrawListener(this);
    }
}
