/*
 * Holds guard state as sorted string sets plus the over-limit day and two timestamps, and flattens it
 * into one string; TreeSet keeps iteration sorted, so equal states always serialize the same way.
 */
package com.jalrenix.app.utils;

import java.util.TreeSet;

public final class GuardState {
    public final TreeSet<String> overLimit = new TreeSet<>();
    public final TreeSet<String> blocked = new TreeSet<>();
    public String overLimitDay = "";
    public long focusUntil = 0L;
    public final TreeSet<String> focusAllowed = new TreeSet<>();
    /** Пары «ключ=значение». */
    public final TreeSet<String> categories = new TreeSet<>();
    public long writtenAt = 0L;

    /** Значение поля; null, если неизвестно. */
    public final String getSetting(String field) {
        // With categories {"mode=strict"}, getSetting("mode") returns "strict"; the "=" in the
        // prefix stops "mode" from matching "modeX=1".
        String prefix = field.concat("=");
        for (String value : categories) {
            if (value.startsWith(prefix)) return value.substring(prefix.length());
        }
        return null;
    }

    /** Строковый снимок полей. */
    public final String serialize() {
        // Sets print as [x, y]; a fresh state gives b[]|o[]|f0[]|c[].
        return "b" + overLimit + "|o" + overLimitDay + blocked
                + "|f" + focusUntil + focusAllowed + "|c" + categories;
    }
}
