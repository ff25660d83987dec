/*
 * Saves a new safe zone under the child found by a Firebase query, using the name, center and
 * radius captured at construction. An empty result or a null key stops the listener before any
 * write. Otherwise a pushed child of that child's safeZones node receives the zone, and a success
 * callback is built from this listener, the name and the zone.
 */
package app.monitor;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.models.SafeZone;

public final class SafeZoneListener implements ValueEventListener {

    @NonNull public final LocationFragment owner;
    @NonNull public final String name;
    @NonNull public final LatLng location;
    public final double radius;

    public SafeZoneListener(@NonNull LocationFragment owner, @NonNull String name,
                     @NonNull LatLng location, double radius) {
        this.owner    = owner;
        this.name     = name;
        this.location = location;
        this.radius   = radius;
    }

    @Override public final void onDataChange(@NonNull DataSnapshot snapshot) {
        if (!snapshot.exists()) return;
        String childKey = ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getKey();
        if (childKey == null) return;

        // push() creates a fresh unique key, which also becomes the zone's own id, so the stored
        // record carries its database key.
        DatabaseReference ref = owner.usersRef.child("childs").child(childKey).child("safeZones").push();
        SafeZone zone = new SafeZone(ref.getKey(), name, location.latitude, location.longitude, radius);
        ref.setValue(zone).addOnSuccessListener(
                new com.google.firebase.remoteconfig.internal.rollouts.ChildSyncSuccessListener(this, name, zone, 1));
    }

    @Override public final void onCancelled(@NonNull DatabaseError error) {}
}
