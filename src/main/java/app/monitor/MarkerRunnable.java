/*
 * Centres the map on a given position at zoom 18 and shows one red marker there with the given
 * title, replacing the host's previous zoneMarker.
 */
package app.monitor;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public final class MarkerRunnable implements Runnable {

    public final LocationFragment owner;
    public final double latitude;
    public final double longitude;
    public final String title;

    public MarkerRunnable(LocationFragment owner, double latitude, double longitude, String title) {
        this.owner = owner;
        this.latitude       = latitude;
        this.longitude      = longitude;
        this.title          = title;
    }

    @Override
    public final void run() {
        LocationFragment host = owner;
        // Does nothing while the host has no map yet.
        if (host.googleMap == null) return;

        LatLng pos = new LatLng(latitude, longitude);
        host.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 18f));

        // The old marker is removed first, so the previous zone marker does not stay on the map
        // once zoneMarker points at the new one.
        if (host.zoneMarker != null) host.zoneMarker.remove();
        host.zoneMarker = host.googleMap.addMarker(new MarkerOptions()
                .position(pos)
                .title(title)
                .icon(BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_RED)));
    }

}
