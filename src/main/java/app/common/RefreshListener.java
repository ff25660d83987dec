/*
 * Host of SafeZonesSheet (the location screen's saved-zones button sets it): told which saved zone
 * the parent picked, so the map can show it and make it the child's active zone.
 */
package app.common;

import com.jalrenix.app.models.SafeZone;

public interface RefreshListener {
    void onZoneSelected(SafeZone zone);
}
