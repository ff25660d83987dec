/*
 * Small collection helpers that the shrinker outlined out of their callers. One removes every list
 * entry a predicate accepts; the other reads the usage value stored under YouTube's package name,
 * the key the safe-YouTube screen counts its seconds under.
 */
package com.jalrenix.app.ai;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class CollectionUtils {

    /** Package name the YouTube usage counters are kept under. */
    public static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private CollectionUtils() {
    }

    /** Removes every entry of the list that the predicate accepts; a null list is left alone. */
    public static boolean removeMatchingInList(List list, Predicate predicate) {
        if (list == null) {
            return false;
        }
        return list.removeIf(predicate);
    }

    /** The value stored under YouTube's package name, or the given fallback when there is none. */
    public static Object getYoutubeValue(Map map, Object fallback) {
        Object value = map.get(YOUTUBE_PACKAGE);
        return value != null ? value : fallback;
    }
}
