/*
 * Pull-to-refresh on the child's home screen (case 17): starts a new screen-time query and stops
 * the spinner a moment later through ChildSignedInRunnable mode 6; the query fills the screen on
 * its own when it finishes.
 */
package handlers;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrenix.app.activities.ChildSignedInActivity;
import com.jalrenix.app.activities.ChildSignedInRunnable;

public final class SwipeRefreshCallback implements SwipeRefreshLayout.OnRefreshListener {
    public final Object target;
    public final int kind;

    public SwipeRefreshCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onRefresh() {
        ChildSignedInActivity activity = (ChildSignedInActivity) target;
        activity.refreshScreenTime();
        activity.mainHandler.postDelayed(new ChildSignedInRunnable(activity, 6), 1000L);
    }
}
