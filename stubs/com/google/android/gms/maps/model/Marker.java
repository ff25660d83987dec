/*
 * Stand-in for Google Maps' Marker: a pin on a GoogleMap, made by GoogleMap.addMarker. It keeps
 * the options it was made with; remove and showInfoWindow go to the map it is on.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /** How a marker reaches the map it is on (implemented inside GoogleMap). */
    public interface Host {
        void remove(Marker marker);

        void showInfoWindow(Marker marker);
    }

    private final Host host;
    final LatLng position;
    private final String title;
    private final String snippet;
    /** Null for the default pin. */
    final BitmapDescriptor icon;

    public Marker(MarkerOptions options, Host host) {
        this.host = host;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public void remove() {
        host.remove(this);
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
