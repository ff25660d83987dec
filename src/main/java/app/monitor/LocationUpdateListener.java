/*
 * Receives platform location fixes and stores each one in the fragment's pendingLocation, as the
 * app's own Location model built from latitude and longitude. Nothing is sent or drawn here, so
 * whatever reads pendingLocation decides when to use it. Null fixes and provider or status changes
 * are ignored.
 */
package app.monitor;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class LocationUpdateListener implements LocationListener {
    public final LocationFragment fragment;

    public LocationUpdateListener(LocationFragment locationFragment) {
        fragment = locationFragment;
    }

    @Override
    public final void onLocationChanged(Location location) {
        if (location != null) {
            com.jalrenix.app.models.Location newLocation = new com.jalrenix.app.models.Location(location.getLatitude(),
                    location.getLongitude());
            // Each fix overwrites the one before, so only the latest is kept.
            fragment.pendingLocation = newLocation;
            location.getLatitude();
            location.getLongitude();
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
