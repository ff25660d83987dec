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

    public ConfigSnapshot(boolean z, List list, int i2, boolean z2, int i3) {
        this.enabled = z;
        // A view, not a copy, so later changes to the caller's list show through.
        this.items = Collections.unmodifiableList(list);
        this.visible = z2;
    }
}
