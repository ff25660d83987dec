/*
 * Drives the data loading of AppInstallRequestsFragment through two chained Firebase listeners
 * that write straight into that fragment's public fields. The fragment starts a single read in
 * mode 0. That read must set childId before the fragment's request actions do anything, and it
 * registers the mode-1 listener. The mode-1 listener stays attached until the fragment is destroyed
 * and runs again on every change under appInstallRequests. Errors reach onCancelled and are
 * dropped, leaving the lists as they were.
 */
package app.monitor;

import androidx.annotation.NonNull;

import app.font.MultiComparator;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.models.AppInstallRequest;
import com.jalrenix.app.models.Child;

import java.util.Collections;

/**
 * Mode 0 resolves the current child's key from the email query, collects the
 * child's apps and then chains an {@link AppRequestsListener} in mode 1 to watch
 * {@code appInstallRequests} for that child. Mode 1 reloads the request list.
 */
public final class AppRequestsListener implements ValueEventListener {

    /**
     * 0 selects the child lookup; any other value takes the request-reload branch.
     */
    public final int mode;
    public final AppInstallRequestsFragment owner;

    public AppRequestsListener(AppInstallRequestsFragment owner, int mode) {
        this.mode 		= mode;
        this.owner 		= owner;
    }

    @Override
    public final void onCancelled(@NonNull DatabaseError error) {}

    @Override
    public final void onDataChange(@NonNull DataSnapshot snapshot) {
        AppInstallRequestsFragment outer = owner;
        switch (mode) {
            case 0 :
                if (snapshot.exists()) {
                    DataSnapshot child = (DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot);
                    // Until this is set, the fragment's setAppBlocked and
                    // updateRequestStatus return without writing.
                    String previousId = outer.childId;
                    outer.childId = child.getKey();
                    // Seed the app list from the child node
                    Child childObj = child.getValue(Child.class);
                    // Cleared first so a repeated lookup replaces the list instead of appending.
                    outer.apps.clear();
                    if (childObj != null && childObj.getApps() != null)
                        outer.apps.addAll(childObj.getApps());
                    // Now that we have the childId, listen for requests under this child
                    if (outer.childId != null && !outer.childId.equals(previousId)) {
                        outer.requestsRef = outer.database.child("childs").child(outer.childId)
                                .child("appInstallRequests");
                        outer.requestsListener = outer.requestsRef.addValueEventListener(new AppRequestsListener(outer, 1));
                    } else if (outer.childId != null)
                        outer.refreshList();
                }
                break;

            default:
                // Cleared first because every event carries the full set of requests, so each run
                // rebuilds allRequests instead of adding duplicates.
                outer.allRequests.clear();
                for (DataSnapshot reqSnap : snapshot.getChildren()) {
                    AppInstallRequest req =
                            reqSnap.getValue(AppInstallRequest.class);
                    // Entries that map to null are skipped.
                    if (req != null)
                        outer.allRequests.add(req);
                }
                // Sort the requests before filtering
                Collections.sort(outer.allRequests, new MultiComparator(2));

                // Re-apply the current status filter to the refreshed data
                outer.refreshList();
                break;
        }
    }
}
