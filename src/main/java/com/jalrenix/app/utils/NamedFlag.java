/*
 * Immutable pair of a name and a boolean, both fixed by the constructor.
 */
package com.jalrenix.app.utils;

/** A name paired with a boolean value. */
public final class NamedFlag {

    public final String name;

    public final boolean enabled;

    public NamedFlag(final String name, final boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }
}
