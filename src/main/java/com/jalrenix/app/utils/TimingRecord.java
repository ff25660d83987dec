/*
 * Plain mutable holder of two counters and three long time values, with no behaviour of its own.
 */
package com.jalrenix.app.utils;

public final class TimingRecord {
    public int attempts;
    public int count;
    public long deadline;
    public long lastSeen;
    public long startedAt;
}
