/*
 * Handles the approve or deny button of an install request row by passing the decision to the
 * fragment stored as the owning adapter's callbacks. Both paths update the request status, change
 * the app's blocked state and show a toast. All three steps are skipped when no callbacks are set.
 */
package app.ui.adapters;

import android.view.View;
import android.widget.Toast;

import com.jalrenix.app.models.AppInstallRequest;
import app.monitor.AppInstallRequestsFragment;

/**
 * Install request button handler: action 0 approves the request and unblocks the app,
 * any other action denies it and blocks the app.
 */
public final class InstallRequestClickListener implements View.OnClickListener {

    public final int action;
    public final RecyclerListAdapter owner;
    public final AppInstallRequest request;

    public InstallRequestClickListener(RecyclerListAdapter owner, AppInstallRequest request, int action) {
        this.action = action;
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                // callbacks is read at click time, not at construction, so a listener set or
                // cleared after binding still takes effect; the cast assumes it is an
                // AppInstallRequestsFragment.
                AppRequestActionListener listener = (AppRequestActionListener) owner.callbacks;
                if (listener != null) {
                    AppInstallRequestsFragment fragment = (AppInstallRequestsFragment) listener;
                    // The status update and the block change both use the same request, one by its
                    // id and the other by its package name.
                    fragment.updateRequestStatus(request.getRequestId(), "approved");
                    fragment.setAppBlocked(request.getPackageName(), false);
                    Toast.makeText(fragment.context, "App approved", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default: {
                // Any action value other than 0 lands here, so an unexpected value denies the
                // request and blocks the app.
                AppRequestActionListener listener = (AppRequestActionListener) owner.callbacks;
                if (listener != null) {
                    AppInstallRequestsFragment fragment = (AppInstallRequestsFragment) listener;
                    fragment.updateRequestStatus(request.getRequestId(), "denied");
                    fragment.setAppBlocked(request.getPackageName(), true);
                    Toast.makeText(fragment.context, "App denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}
