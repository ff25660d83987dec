/*
 * The child's side of the safe zones, run by MainForegroundService. It takes the phone's position
 * from the GPS and network providers and uploads each fix to users/childs/<uid>/location
 * (latitude, longitude, updatedAt) with a row in locationHistory, where the parent's map and
 * ParentNotificationService (arrived / left notifications per saved zone) read it. While the
 * parent's fence is on (location/geoFence, with fenceCenterLatitude, fenceCenterLongitude and
 * fenceDiameter, the radius in metres that the map screen draws), each fix is judged by
 * AppHealthUtils.evaluateRegionState, so a crossing counts only once two readings agree, and
 * location/outOfFence is written once per crossing (and for the first reading of a new fence).
 */
package com.jalrenix.app.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.utils.AppHealthUtils;

import java.util.HashMap;
import java.util.Map;

import region.RegionState;
import transition.TransitionResult;

public final class SafeZoneTracker implements LocationListener, ValueEventListener {
    private static final String TAG = "SafeZoneTracker";
    /** At most one fix a minute, and only after 25 m of movement. */
    static final long MIN_INTERVAL_MS = 60_000L;
    static final float MIN_DISTANCE_M = 25f;

    private final Context context;
    /** users/childs/<uid> */
    private final DatabaseReference childRef;
    /** The fence as last read: {centre latitude, centre longitude, radius}; null while it is off. */
    private double[] fence;
    /** The crossing state of the current fence, started anew whenever the fence changes. */
    private RegionState state = new RegionState();

    private SafeZoneTracker(Context context, String childId) {
        this.context = context;
        this.childRef = FirebaseDatabase.getInstance().getReference("users").child("childs").child(childId);
    }

    /** Follows the parent's fence and asks the providers for fixes; without location permission only the fence is followed. */
    public static SafeZoneTracker start(Context context, String childId) {
        SafeZoneTracker tracker = new SafeZoneTracker(context, childId);
        tracker.childRef.child("location").addValueEventListener(tracker);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (manager != null && manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, MIN_INTERVAL_MS, MIN_DISTANCE_M, tracker, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                Log.w(TAG, "no location permission for " + provider);
            }
        }
        return tracker;
    }

    public void stop() {
        childRef.child("location").removeEventListener(this);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) manager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location fix) {
        long now = System.currentTimeMillis();
        Map<String, Object> position = new HashMap<>();
        position.put("latitude", fix.getLatitude());
        position.put("longitude", fix.getLongitude());
        position.put("updatedAt", ServerValue.TIMESTAMP);
        childRef.child("location").updateChildren(position);
        Map<String, Object> row = new HashMap<>();
        row.put("latitude", fix.getLatitude());
        row.put("longitude", fix.getLongitude());
        row.put("timestamp", now);
        childRef.child("locationHistory").push().setValue(row);

        if (fence == null) return;
        float[] distance = new float[1];
        Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), fence[0], fence[1], distance);
        TransitionResult result = AppHealthUtils.evaluateRegionState(state, distance[0], fence[2]);
        state = result.state;
        if (result.initial || result.transition != null) {
            childRef.child("location").child("outOfFence").setValue(!state.confirmedInside);
        }
    }

    /** location changed: picks up the fence the parent switched on, moved or switched off. */
    @Override
    public void onDataChange(DataSnapshot location) {
        Boolean on = location.child("geoFence").getValue(Boolean.class);
        Double lat = location.child("fenceCenterLatitude").getValue(Double.class);
        Double lng = location.child("fenceCenterLongitude").getValue(Double.class);
        Double radius = location.child("fenceDiameter").getValue(Double.class);
        double[] now = Boolean.TRUE.equals(on) && lat != null && lng != null && radius != null
                ? new double[] {lat, lng, radius} : null;
        if (!java.util.Arrays.equals(now, fence)) {
            fence = now;
            state = new RegionState();
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {
        Log.w(TAG, "fence listener cancelled: " + error.getMessage());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
