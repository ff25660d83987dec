/*
 * Pull-to-refresh on the parent's home screen: re-attaches the live queries for the children of
 * this parent and for the parent's own record (each replaces its previous listener), then stops
 * the spinner once the fresh data has had a moment to arrive.
 */
package listeners;

import android.os.Handler;
import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrenix.app.activities.ParentSignedInActivity;

public final class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final ParentSignedInActivity activity;
    public final String parentEmail;

    public SwipeRefreshListener(ParentSignedInActivity activity, String parentEmail) {
        this.activity = activity;
        this.parentEmail = parentEmail;
    }

    @Override
    public void onRefresh() {
        activity.listenForChildren(parentEmail);
        activity.listenForParents(parentEmail);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (activity.swipeRefresh != null) activity.swipeRefresh.setRefreshing(false);
        }, 1000L);
    }
}
