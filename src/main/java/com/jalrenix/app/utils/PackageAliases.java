/*
 * Holds a fixed, read-only lookup from a package name to the package it is classified under. Only
 * one pair is defined.
 */
package com.jalrenix.app.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps package names to the canonical package they are classified under.
 */
public abstract class PackageAliases {
    public static final Map aliases;

    static {
        HashMap m = new HashMap();
        m.put("com.miui.bugreport", "com.miui.miservice");
        aliases = Collections.unmodifiableMap(m);
    }
}
