/*
 * Orders the well-being report's per-app rows. Mode 2 (the top-apps list) compares the rows'
 * "usageSeconds" values, largest first; a row without a value counts as 0.
 */
package sorting;

import java.util.Comparator;
import java.util.Map;

public final class UsageSortComparator implements Comparator<Object> {
    /** The report fragment that sorts; kept for the caller, not read here. */
    public final Object owner;
    public final int mode;

    public UsageSortComparator(Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        return Long.compare(usageSeconds(b), usageSeconds(a));
    }

    private static long usageSeconds(Object row) {
        Object value = row instanceof Map ? ((Map<?, ?>) row).get("usageSeconds") : null;
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
