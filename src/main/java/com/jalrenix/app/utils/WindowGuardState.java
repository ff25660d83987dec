package com.jalrenix.app.utils;

/** Per-window state of the {@link FullScreenGuard}. */
public final class WindowGuardState {

    /** Whether the guard acts on this window while it is in a split / floating window. */
    public volatile boolean guardEnabled;

    /** Split / floating window state seen at the last check. */
    public volatile boolean inSplitWindow;

    /** Set once the loop-guard give-up has been logged; cleared when a new recovery sequence starts. */
    public boolean loggedLoopGuardState;

    /** Set once the stand-aside has been logged for the current split / floating window. */
    public boolean loggedStandAsideState;

    /** Incremented for every scheduled re-check. */
    public int requestSeq;

    /** Recovery timing and counters. */
    public final TimingRecord recoveryStats = new TimingRecord();
}
