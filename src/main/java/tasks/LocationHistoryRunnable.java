/*
 * Draws one day of the child's location history on the location screen's map (UI thread): the
 * kept points joined by a path, a green marker where the day starts and a red one where it ends
 * (each titled with its time), and the camera moved to the last point. The path of the day shown
 * before is taken off first. An empty day or a map that is not ready yet only gets a toast.
 */
package tasks;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalrenix.app.activities.FirebaseValueHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.monitor.LocationFragment;
import app.monitor.LocationHistoryListener;

public final class LocationHistoryRunnable implements Runnable {
    /** The handler that filtered the points; its target is the LocationHistoryListener. */
    public final FirebaseValueHandler handler;
    public final ArrayList<LatLng> points;
    /** Epoch ms of each point, index for index with points. */
    public final ArrayList<Long> timestamps;
    /** The day's label, e.g. "Today". */
    public final String label;

    /** The path and markers drawn for the day shown last, removed before the next one. */
    private static Polyline shownPath;
    private static Marker shownStart;
    private static Marker shownEnd;

    public LocationHistoryRunnable(FirebaseValueHandler handler, ArrayList points, ArrayList timestamps, String label) {
        this.handler = handler;
        this.points = points;
        this.timestamps = timestamps;
        this.label = label;
    }

    @Override
    public void run() {
        LocationFragment fragment = ((LocationHistoryListener) handler.target).fragment;
        Context context = fragment.context != null ? fragment.context : fragment.activity;
        GoogleMap map = fragment.googleMap;
        if (!fragment.isAdded() || context == null) return;
        if (map == null) {
            Toast.makeText(context, "The map is not ready yet", Toast.LENGTH_SHORT).show();
            return;
        }
        clearShown();
        if (points.isEmpty()) {
            Toast.makeText(context, "No location history for " + label, Toast.LENGTH_SHORT).show();
            return;
        }
        SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.getDefault());
        shownPath = map.addPolyline(new PolylineOptions().addAll(points).color(Color.parseColor("#2563EB")).width(8f));
        LatLng first = points.get(0);
        LatLng last = points.get(points.size() - 1);
        shownStart = map.addMarker(new MarkerOptions().position(first)
                .title(label + " \u2022 start")
                .snippet(time.format(new Date(timestamps.get(0))))
                .icon(BitmapDescriptorFactory.defaultMarker(120f)));
        if (points.size() > 1) {
            shownEnd = map.addMarker(new MarkerOptions().position(last)
                    .title(label + " \u2022 last seen")
                    .snippet(time.format(new Date(timestamps.get(timestamps.size() - 1))))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
        }
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(last, 14f));
        Toast.makeText(context, label + ": " + points.size() + " places", Toast.LENGTH_SHORT).show();
    }

    private static void clearShown() {
        if (shownPath != null) shownPath.remove();
        if (shownStart != null) shownStart.remove();
        if (shownEnd != null) shownEnd.remove();
        shownPath = null;
        shownStart = null;
        shownEnd = null;
    }
}
