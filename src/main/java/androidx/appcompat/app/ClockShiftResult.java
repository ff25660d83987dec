/*
 * The app's own small result pair, placed by the shrinker in this library package: the outcome of
 * BootLockGuard's clock-change check after a TIME_SET broadcast.
 */
package androidx.appcompat.app;

public final class ClockShiftResult {
    /** The measured shift of the clock in ms, or 0 when none is reported. */
    public final long shiftMs;
    /**
     * With shiftMs == 0: true when the stored clock baseline is to be taken again (no usable
     * baseline, or automatic time was on), false when a small shift was seen and the baseline stays.
     */
    public final boolean retakeBaseline;

    public ClockShiftResult(long shiftMs, boolean retakeBaseline) {
        this.shiftMs = shiftMs;
        this.retakeBaseline = retakeBaseline;
    }
}
