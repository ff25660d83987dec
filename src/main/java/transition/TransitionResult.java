/*
 * Outcome of one geofence reading (AppHealthUtils.evaluateRegionState): the new state to keep,
 * the transition ("entered" / "exited", null for none) and whether this was the first reading.
 */
package transition;

import region.RegionState;

public final class TransitionResult {
    public final RegionState state;
    public final String transition;
    public final boolean initial;

    public TransitionResult(RegionState state, String transition, boolean initial) {
        this.state = state;
        this.transition = transition;
        this.initial = initial;
    }
}
