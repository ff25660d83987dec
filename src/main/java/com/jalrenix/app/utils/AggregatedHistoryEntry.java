/*
 * One domain's line in the aggregated browsing history that ParentalControlUtils.aggregateHistory
 * builds: the domain, whether its newest row was blocked, that row's time, and a category when one
 * was seen.
 */
package com.jalrenix.app.utils;

public final class AggregatedHistoryEntry {
    public final String domain;
    public boolean blocked;
    public long timestamp;
    /** Null when no row of this domain carried a category. */
    public String category;

    public AggregatedHistoryEntry(String domain, boolean blocked, long timestamp, String category) {
        this.domain = domain;
        this.blocked = blocked;
        this.timestamp = timestamp;
        this.category = category;
    }
}
