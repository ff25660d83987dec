/*
 * Stand-in for Google Maps' Polyline: a line through points on a GoogleMap, made by
 * GoogleMap.addPolyline. remove takes it off the map's list of lines.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    /** The map's lines, this one among them until removed. */
    private final List<Polyline> onMap;
    final List<LatLng> points;
    final int color;
    final float width;

    public Polyline(PolylineOptions options, List<Polyline> onMap) {
        this.onMap = onMap;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.width = options.width;
    }

    public void remove() {
        onMap.remove(this);
    }
}
