/*
 * Nothing checks the arguments, so either string may be null.
 */
package com.jalrenix.app.utils;

/** Simple immutable pair of strings. */
public final class NamedPair {
    public final String first;
    public final String second;

    public NamedPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
