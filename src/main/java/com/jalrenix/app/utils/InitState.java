/*
 * Shared state of the block screen's counter flush (BlockedAppActivity): the lock guarding it,
 * when the pending block counts were last flushed, and whether a delayed flush is queued.
 */
package com.jalrenix.app.utils;

public abstract class InitState {
    public static final Object lock = new Object();
    /** Wall-clock time of the last flush; 0 before the first. */
    public static long lastFlushMillis;
    public static boolean flushScheduled;
}
