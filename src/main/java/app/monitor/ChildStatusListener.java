/*
 * Reacts to reads of a child's record on the location screen, with type choosing the action. Type
 * 0 and the default branch take the child key from the result and overwrite that child's
 * realtimeLocation node with an active flag and the current time in milliseconds: false for 0 and
 * true for the default. Type 1 reads a Child, moves the map to its location, updates the last-seen
 * line and raises a Safe Zone warning when the child has left an enabled fence. Every branch
 * returns quietly on an empty snapshot, and errors are ignored.
 */
package app.monitor;

import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.Child;

import java.util.HashMap;
import java.util.Map;

public final class ChildStatusListener implements ValueEventListener {
    // 0: stop realtime location, 1: child location update, otherwise start realtime location
    public final int type;
    public final LocationFragment fragment;

    public ChildStatusListener(LocationFragment locationFragment, int type) {
        this.type = type;
        this.fragment = locationFragment;
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
    }

    @Override
    public final void onDataChange(DataSnapshot snapshot) {
        LocationFragment locationFragment = this.fragment;
        switch (this.type) {
            case 0:
                if (snapshot.exists()) {
                    String childKey = ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getKey();
                    if (childKey != null) {
                        // setValue replaces the whole realtimeLocation node, for example with
                        // {active: false, updatedAt: 1700000000000}, so any other field stored
                        // there is dropped.
                        Map realtimeStatus = new HashMap();
                        realtimeStatus.put("active", Boolean.FALSE);
                        realtimeStatus.put("updatedAt", Long.valueOf(System.currentTimeMillis()));
                        locationFragment.usersRef.child("childs").child(childKey).child("realtimeLocation").setValue(realtimeStatus);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // Updates are skipped once the fragment is detached or its activity or context is
                // gone, because the UI calls below need them.
                if (locationFragment.isAdded()) {
                    if (locationFragment.activity != null) {
                        if (locationFragment.context == null) {
                            return;
                        }
                        if (snapshot.exists()) {
                            DataSnapshot childSnapshot = (DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot);
                            Child child = childSnapshot.getValue(Child.class);
                            // A null Child throws here. That NullPointerException, or any other
                            // raised in this block, lands in the catch, which shows the waiting
                            // state instead of crashing.
                            try {
                                LocationFragment.updateChildLocation(locationFragment, child.getLocation());
                                locationFragment.loadingView.setVisibility(View.GONE);
                                DataSnapshot locationSnapshot = childSnapshot.child("location");
                                // Without an updatedAt field, last seen is given 0, the same value
                                // the error path uses.
                                if (locationSnapshot.hasChild("updatedAt")) {
                                    LocationFragment.updateLastSeen(locationFragment, locationSnapshot.child("updatedAt").getValue(Long.class).longValue());
                                } else {
                                    LocationFragment.updateLastSeen(locationFragment, 0L);
                                }
                                // Both flags must be present; if either is missing, exitWarningShown
                                // keeps its value.
                                if (locationSnapshot.hasChild("outOfFence") && locationSnapshot.hasChild("geoFence")) {
                                    boolean fenceOn = Boolean.TRUE.equals(locationSnapshot.child("geoFence").getValue(Boolean.class));
                                    boolean outOfFence = Boolean.TRUE.equals(locationSnapshot.child("outOfFence").getValue(Boolean.class));
                                    // exitWarningShown latches the warning so it fires once per exit. It
                                    // is set on the first out-of-fence update and cleared only by
                                    // an update inside an enabled fence. For example, the sequence
                                    // out, out, in, out warns on the first and fourth updates. The
                                    // flag is set even when the card is not drawn (views missing
                                    // or fence setup in progress), so that exit is never shown
                                    // later.
                                    if (fenceOn && outOfFence && !locationFragment.exitWarningShown) {
                                        locationFragment.exitWarningShown = true;
                                        View lastSeenCard = locationFragment.lastSeenCard;
                                        if (lastSeenCard != null && locationFragment.lastSeenText != null && locationFragment.lastSeenDot != null && !locationFragment.geofenceSetupActive) {
                                            lastSeenCard.setVisibility(View.VISIBLE);
                                            locationFragment.lastSeenDot.setBackgroundResource(R.drawable.ic_circle_orange);
                                            locationFragment.lastSeenText.setText("⚠️ " + locationFragment.childName + " left the Safe Zone!");
                                            locationFragment.lastSeenText.setTextColor(Color.parseColor("#D32F2F"));
                                        }
                                    } else if (fenceOn && !outOfFence) {
                                        locationFragment.exitWarningShown = false;
                                    }
                                }
                                return;
                            } catch (NullPointerException e) {
                                // The same state as a fresh child: loading hidden, last seen 0,
                                // and a toast telling the user the location is not available yet.
                                locationFragment.loadingView.setVisibility(View.GONE);
                                LocationFragment.updateLastSeen(locationFragment, 0L);
                                Toast.makeText(locationFragment.context, "Waiting for " + locationFragment.childName + "'s location...", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                // Same steps as type 0, but marks realtime location as active.
                if (snapshot.exists()) {
                    String childKey = ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getKey();
                    if (childKey != null) {
                        Map realtimeStatus = new HashMap();
                        realtimeStatus.put("active", Boolean.TRUE);
                        realtimeStatus.put("updatedAt", Long.valueOf(System.currentTimeMillis()));
                        locationFragment.usersRef.child("childs").child(childKey).child("realtimeLocation").setValue(realtimeStatus);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
