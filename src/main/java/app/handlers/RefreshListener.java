/*
 * One class for three small callbacks of the parent's map and apps screens; kind, fixed at
 * construction, picks the case and fragment holds the object each case works on.
 *   18 (AppsFragment): stored in the app list adapter only to carry the fragment, which the limit
 *      button reads back (MultiScreenClickListener mode 2).
 *   19 (LocationFragment): the map's camera-move listener during Safe Zone set-up; it keeps the
 *      preview circle at the centre of the camera view.
 *   20 (MapClickListener): the saved-zones sheet's listener; when a saved zone is chosen, the map
 *      moves to it and the zone becomes the child's active fence (SnapshotDispatchListener 8).
 */
package app.handlers;

import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.jalrenix.app.activities.SnapshotDispatchListener;
import com.jalrenix.app.models.SafeZone;

import app.monitor.LocationFragment;
import app.monitor.MapClickListener;

public final class RefreshListener implements GoogleMap.OnCameraMoveListener {
    /** An AppsFragment (18), a LocationFragment (19) or a MapClickListener (20). */
    public final Object fragment;
    public final int kind;

    public RefreshListener(Object fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    /** Kind 19: re-centres the preview circle on the camera target, keeping the chosen radius. */
    @Override
    public final void onCameraMove() {
        if (kind != 19) {
            return;
        }
        LocationFragment f = (LocationFragment) fragment;
        if (f.googleMap == null || f.previewCircle == null) {
            return;
        }
        LatLng target = f.googleMap.getCameraPosition().target;
        // Same radius rule (seek bar offset by 100 m) and style as the circle MapClickListener
        // draws when set-up starts.
        int radius = f.radiusSeekBar.getProgress() + 100;
        f.previewCircle.remove();
        f.previewCircle = f.googleMap.addCircle(new CircleOptions().center(target).radius(radius)
                .strokeColor(Color.argb(255, 0, 150, 255)).fillColor(Color.argb(70, 0, 150, 255))
                .strokeWidth(5.0f));
    }

    /**
     * Kind 20: a saved zone was chosen in the sheet. The camera moves to it, and the child found
     * by email gets it as the active fence; the live child listener then draws it.
     */
    public final void onItemClick(Object item) {
        if (kind != 20 || !(item instanceof SafeZone)) {
            return;
        }
        LocationFragment f = ((MapClickListener) fragment).fragment;
        SafeZone zone = (SafeZone) item;
        if (f.googleMap != null) {
            f.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(zone.getLatitude(), zone.getLongitude()), 16f));
        }
        if (f.usersRef == null || f.childEmail == null) {
            return;
        }
        f.geofenceEnabled = true;
        f.usersRef.child("childs").orderByChild("email").equalTo(f.childEmail)
                .addListenerForSingleValueEvent(new SnapshotDispatchListener(8, f, zone));
    }
}
