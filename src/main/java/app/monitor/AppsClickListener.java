/*
 * Handles taps on the apps screen, with type choosing the role: type 0 leaves the screen through
 * the host activity, and any other type switches the list filter. A filter tap writes filterMode,
 * then restyles the chips and rebuilds the visible list, in that order so both read the new mode.
 */
package app.monitor;

import android.view.View;

import com.jalrenix.app.kids.R;

public final class AppsClickListener implements View.OnClickListener {
    // 0: back button, otherwise one of the filter chips
    public final int type;
    public final AppsFragment fragment;

    public AppsClickListener(AppsFragment appsFragment, int type) {
        this.type = type;
        this.fragment = appsFragment;
    }

    @Override
    public final void onClick(View view) {
        AppsFragment appsFragment = this.fragment;
        switch (this.type) {
            case 0: {
                // If the fragment is detached, getActivity() is null and the tap does nothing.
                if (appsFragment.getActivity() != null) {
                    appsFragment.getActivity().onBackPressed();
                    return;
                }
                return;
            }
            default: {
                // One shared instance serves all four chips, so the tapped view's id picks the
                // mode. An unknown id leaves filterMode as it was but still redraws.
                int id = view.getId();
                if (id == R.id.chipAll) {
                    appsFragment.filterMode = 1;
                } else if (id == R.id.chipBlocked) {
                    appsFragment.filterMode = 2;
                } else if (id == R.id.chipAllowed) {
                    appsFragment.filterMode = 3;
                } else if (id == R.id.chipLimited) {
                    appsFragment.filterMode = 4;
                }
                appsFragment.refreshChips();
                appsFragment.applyFilters();
                return;
            }
        }
    }
}
