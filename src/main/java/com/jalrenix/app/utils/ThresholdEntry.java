/*
 * One "label:limit" pair of a threshold list (AppHealthUtils.parseThresholds / joinThresholds /
 * pickThresholdLabel).
 */
package com.jalrenix.app.utils;

public final class ThresholdEntry {
    public final String label;
    public final long limit;

    public ThresholdEntry(String label, long limit) {
        this.label = label;
        this.limit = limit;
    }
}
