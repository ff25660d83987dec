/*
 * First step of a two-stage database lookup for one app. When the child record matching an earlier
 * query arrives, its key picks users/childs/<key>/apps, which is queried for entries whose
 * packageName equals the stored name. That second result goes to a SnapshotDispatchListener built
 * with type 7, this object and the child key, so packageName and value stay reachable there.
 */
package app.monitor;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.activities.SnapshotDispatchListener;

public final class AppQueryListener implements ValueEventListener {
    public final int value;
    public final String packageName;
    public final AppsFragment fragment;

    public AppQueryListener(AppsFragment appsFragment, String packageName, int value) {
        this.fragment = appsFragment;
        this.packageName = packageName;
        this.value = value;
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
    }

    @Override
    public final void onDataChange(DataSnapshot snapshot) {
        // No matching child means no second query and no message; onCancelled is empty as well.
        if (!snapshot.exists()) {
            return;
        }
        // The key of the snapshot returned by LogAndTextHelpers.firstChild names the child node used in the path below.
        String childKey = ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getKey();
        DatabaseReference appsRef = fragment.database.child("childs").child(childKey).child("apps");
        Query appQuery = appsRef.orderByChild("packageName").equalTo(packageName);
        appQuery.addListenerForSingleValueEvent(new SnapshotDispatchListener(7, this, childKey));
    }
}
