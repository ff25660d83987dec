/*
 * Stand-in for Google Maps' Circle: a circle on a GoogleMap, made by GoogleMap.addCircle. It keeps
 * its centre, radius and colours; remove takes it off the map's list of circles.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    /** The map's circles, this one among them until removed. */
    private final List<Circle> onMap;
    private final LatLng center;
    /** Metres. */
    private double radius;
    final int strokeColor;
    final int fillColor;
    final float strokeWidth;

    public Circle(CircleOptions options, List<Circle> onMap) {
        this.onMap = onMap;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
        this.strokeWidth = options.strokeWidth;
    }

    public void remove() {
        onMap.remove(this);
    }

    public void setRadius(double radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("radius is negative");
        }
        this.radius = radius;
    }

    public LatLng getCenter() {
        return center;
    }
}
