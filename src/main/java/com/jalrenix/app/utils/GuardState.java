/*
 * Holds guard state as sorted string sets plus an owner id and two timestamps, and flattens it
 * into one string; TreeSet keeps iteration sorted, so equal states always serialize the same way.
 */
package com.jalrenix.app.utils;

import java.util.TreeSet;

public final class GuardState {
    public final TreeSet<String> offEntries = new TreeSet<>();
    public final TreeSet<String> bedEntries = new TreeSet<>();
    public String ownerId = "";
    public long flagsStamp = 0L;
    public final TreeSet<String> flagEntries = new TreeSet<>();
    /** Пары «ключ=значение». */
    public final TreeSet<String> settings = new TreeSet<>();
    public long stampMs = 0L;

    /** Значение поля; null, если неизвестно. */
    public final String getSetting(String field) {
        // With settings {"mode=strict"}, getSetting("mode") returns "strict"; the "=" in the
        // prefix stops "mode" from matching "modeX=1".
        String prefix = field.concat("=");
        for (String value : settings) {
            if (value.startsWith(prefix)) return value.substring(prefix.length());
        }
        return null;
    }

    /** Строковый снимок полей. */
    public final String serialize() {
        // Sets print as [x, y]; a fresh state gives b[]|o[]|f0[]|c[].
        return "b" + offEntries + "|o" + ownerId + bedEntries
                + "|f" + flagsStamp + flagEntries + "|c" + settings;
    }
}
