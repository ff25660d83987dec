package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads what the Maps stand-in holds (its markers, circles, lines and camera) for tests: the
 * stand-in keeps them without getters the app never calls.
 */
public final class MapProbe {

    private MapProbe() {
    }

    public static List<Marker> markers(GoogleMap map) {
        return new ArrayList<>(map.markers);
    }

    public static List<Circle> circles(GoogleMap map) {
        return new ArrayList<>(map.circles);
    }

    public static List<Polyline> polylines(GoogleMap map) {
        return new ArrayList<>(map.polylines);
    }

    /** The one marker with this title, or null. */
    public static Marker marker(GoogleMap map, String title) {
        Marker found = null;
        for (Marker marker : map.markers) {
            if (title.equals(marker.getTitle())) {
                if (found != null) throw new AssertionError("two markers titled " + title);
                found = marker;
            }
        }
        return found;
    }

    public static LatLng position(Marker marker) {
        return (LatLng) field(marker, "position");
    }

    public static double radius(Circle circle) {
        return (Double) field(circle, "radius");
    }

    @SuppressWarnings("unchecked")
    public static List<LatLng> points(Polyline line) {
        return (List<LatLng>) field(line, "points");
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
