/*
 * Three untyped fields are reused in different roles depending on the constructor: the
 * three-value constructor stores what its caller passes (a parsed parent contact, for one), and
 * the shared instance from getInstance starts with all three null.
 */
package com.jalrenix.app.utils;

import java.util.Collections;

public final class ClipPayload {
    public static ClipPayload instance;
    public static ClipPayload secondary;
    public Object uri;
    public Object description;
    public Object pending;

    public ClipPayload(Object uri, Object description, Object pending) {
        this.uri = uri;
        this.description = description;
        this.pending = pending;
    }

    /**
     * Lazily creates the shared instance with variant 0, so all of its fields are null.
     */
    public static synchronized ClipPayload getInstance() {
        if (instance == null) {
            instance = new ClipPayload(0);
        }
        return instance;
    }

    /** Only variant 4 initializes the first two fields, with empty lists. */
    public ClipPayload(int variant) {
        // Every variant except 4 leaves all three fields null.
        if (variant != 4) {
            return;
        }
        uri = Collections.emptyList();
        description = Collections.emptyList();
    }
}
