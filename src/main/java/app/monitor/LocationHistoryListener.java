/*
 * First step of loading a child's location history for a time window. When the child lookup
 * returns a match, its key selects users/childs/<key>/locationHistory. Entries are queried by
 * timestamp from startTime to endTime, with both ends included. The result goes to
 * FirebaseValueHandler type 7, which receives this object and so its times and label.
 */
package app.monitor;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.activities.FirebaseValueHandler;

public final class LocationHistoryListener implements ValueEventListener {
    public final long startTime;
    public final long endTime;
    public final String label;
    public final LocationFragment fragment;
    /** Key of the matched child, stored when the lookup returns; handed on with the history. */
    public String childId;

    public LocationHistoryListener(LocationFragment locationFragment, long startTime, long endTime, String label) {
        this.fragment = locationFragment;
        this.startTime = startTime;
        this.endTime = endTime;
        this.label = label;
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
    }

    @Override
    public final void onDataChange(DataSnapshot snapshot) {
        // No matching child means no history query and no message; onCancelled is empty as well.
        if (!snapshot.exists()) {
            return;
        }
        String childKey = ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getKey();
        childId = childKey;
        DatabaseReference historyRef = fragment.usersRef.child("childs").child(childKey).child("locationHistory");
        Query historyQuery = historyRef.orderByChild("timestamp").startAt(startTime).endAt(endTime);
        historyQuery.addListenerForSingleValueEvent(new FirebaseValueHandler(this, 7));
    }
}
