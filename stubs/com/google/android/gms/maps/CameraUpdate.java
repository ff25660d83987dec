/*
 * Stand-in for Google Maps' CameraUpdate: a camera move made by CameraUpdateFactory, either to a
 * point at a zoom level or a zoom step around the current target.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /** The new target, or null to keep the current one. */
    private final LatLng target;
    /** The new zoom level when target is set, else the change in zoom level. */
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The camera after this update, with the zoom kept within the map's levels. */
    CameraPosition applyTo(CameraPosition current) {
        LatLng newTarget = target != null ? target : current.target;
        float newZoom = target != null ? zoom : current.zoom + zoom;
        return CameraPosition.fromLatLngZoom(newTarget,
                Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, newZoom)));
    }
}
