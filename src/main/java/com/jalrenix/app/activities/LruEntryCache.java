/*
 * Bounded cache that drops its least recently accessed entry once it grows past 200.
 */
package com.jalrenix.app.activities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered {@link LinkedHashMap} that evicts the eldest entry once
 * it holds more than 200 entries.
 */
public final class LruEntryCache extends LinkedHashMap {
    public LruEntryCache() {
        // true selects access order, so a get also refreshes an entry's age.
        super(100, 0.75f, true);
    }

    @Override
    public boolean removeEldestEntry(Map.Entry eldest) {
        // Checked after each put: the 201st entry evicts the eldest, capping size at 200.
        return size() > 200;
    }
}
