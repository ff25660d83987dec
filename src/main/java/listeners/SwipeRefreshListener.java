/*
 * Pull-to-refresh on the parent's home screen: re-attaches the live queries for the children of
 * this parent and for the parent's own record (each replaces its previous listener), then stops
 * the spinner (androidx.activity.PeriodicCheckTask case 14, which reads the screen back as this OwnerRef's owner)
 * once the fresh data has had a moment to arrive.
 */
package listeners;

import android.os.Handler;
import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrenix.app.activities.ParentSignedInActivity;

import common.OwnerRef;

public final class SwipeRefreshListener extends OwnerRef implements SwipeRefreshLayout.OnRefreshListener {
    public final String parentEmail;

    public SwipeRefreshListener(ParentSignedInActivity activity, String parentEmail) {
        super(activity);
        this.parentEmail = parentEmail;
    }

    @Override
    public void onRefresh() {
        ParentSignedInActivity activity = (ParentSignedInActivity) owner;
        activity.listenForChildren(parentEmail);
        activity.listenForParents(parentEmail);
        new Handler(Looper.getMainLooper()).postDelayed(new androidx.activity.PeriodicCheckTask(this, 14), 1000L);
    }
}
