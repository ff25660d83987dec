/*
 * Stand-in for Google Maps' CameraUpdateFactory: makes the camera moves given to
 * GoogleMap.moveCamera and animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    /** One zoom level closer. */
    public static CameraUpdate zoomIn() {
        return new CameraUpdate(null, 1.0f);
    }

    /** One zoom level further out. */
    public static CameraUpdate zoomOut() {
        return new CameraUpdate(null, -1.0f);
    }
}
