/*
 * Holds two flags and a read-only view of a list; the two int constructor arguments are accepted
 * but not stored.
 */
package com.jalrenix.app.utils;

import java.util.Collections;
import java.util.List;

public final class ConfigSnapshot {
    public final boolean enabled;
    public final List items;
    public final boolean visible;

    static {
        new ConfigSnapshot(false, Collections.emptyList(), 0, false, 0);
    }

    public ConfigSnapshot(boolean enabled, List items, int i2, boolean visible, int i3) {
        this.enabled = enabled;
        // A view, not a copy, so later changes to the caller's list show through.
        this.items = Collections.unmodifiableList(items);
        this.visible = visible;
    }
}
