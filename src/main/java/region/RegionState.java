/*
 * Geofence state kept between readings by AppHealthUtils.evaluateRegionState: the confirmed
 * inside/outside state (null before the first reading) and a pending reading with its vote count.
 */
package region;

public final class RegionState {
    public Boolean confirmedInside;
    /** The last reading that disagreed with confirmedInside, null when none. */
    public Boolean pendingInside;
    public int pendingCount;
}
