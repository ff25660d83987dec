/*
 * Holds defaultMode, which the static initializer always sets to 0.
 */
package com.jalrenix.app.utils;

import java.util.Locale;

public abstract class Defaults {
    public static final int defaultMode;

    static {
        Locale locale = Locale.US;
        defaultMode = 0;
    }
}
