/*
 * One map, whose kind the constructor picks, serves several separate uses depending on which
 * methods a caller invokes. These are keys with a one-minute expiry, a 32-entry window of recently
 * registered keys, and deadline-based blocking. Each use reads back its own value type and casts
 * it, so an entry written by another use fails that cast. getInstance shares one tracker backed by
 * a ConcurrentHashMap.
 */
package app.security;

import android.util.Log;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RecentKeyTracker {
    public static RecentKeyTracker instance;
    public final AbstractMap entries;

    /**
     * Codes 2 and 4 give an insertion-ordered LinkedHashMap, codes 1 and 3 give a HashMap, and 0,
     * 5 or any other code gives a ConcurrentHashMap, which rejects null keys and values.
     */
    public RecentKeyTracker(int mapKind) {
        switch (mapKind) {
            case 1:
                this.entries = new HashMap();
                break;
            case 2:
                this.entries = new LinkedHashMap<>();
                break;
            case 3:
                this.entries = new HashMap();
                break;
            case 4:
                this.entries = new LinkedHashMap();
                break;
            case 5:
                this.entries = new ConcurrentHashMap();
                break;
            default:
                this.entries = new ConcurrentHashMap();
                break;
        }
    }

    /**
     * Lazily creates the shared tracker with code 0; synchronized so that racing first calls
     * cannot build two.
     */
    public static synchronized RecentKeyTracker getInstance() {
        if (instance == null) {
            instance = new RecentKeyTracker(0);
        }
        return instance;
    }

    /**
     * Null or blank keys are ignored; otherwise the key expires 60000 ms from now, and adding it
     * again pushes the expiry out.
     */
    public final void addTemporaryKey(String key) {
        if (key == null || key.trim().isEmpty()) {
            return;
        }
        this.entries.put(key, Long.valueOf(System.currentTimeMillis() + 60000));
    }

    /**
     * A key is active up to and including its expiry; an expired entry is removed here, so expiry
     * happens lazily, only on lookup.
     */
    public final boolean isKeyActive(String key) {
        if (key == null || key.trim().isEmpty() || !this.entries.containsKey(key)) {
            return false;
        }
        Long expiresAt = (Long) this.entries.get(key);
        if (expiresAt == null) {
            return false;
        }
        if (System.currentTimeMillis() <= expiresAt) {
            return true;
        }
        this.entries.remove(key);
        return false;
    }

    /**
     * now is the caller's current time, and the key is matched trimmed and lowercased in
     * Locale.ROOT; key must be non-null. Returns false for a blank key or for one already
     * registered inside the window.
     */
    public final synchronized boolean tryRegisterKey(long now, String key) {
        String normalizedKey = key.trim().toLowerCase(Locale.ROOT);
        if (normalizedKey.isEmpty()) {
            return false;
        }
        // Drop entries older than one minute (or from the future).
        Iterator it = this.entries.entrySet().iterator();
        while (it.hasNext()) {
            long age = now - ((Long) ((Map.Entry) it.next()).getValue()).longValue();
            // E.g. a key registered at 1000 is kept at now = 50000 (age 49000) but dropped at now =
            // 61000 (age 60000), after which it can register again.
            if (age >= 60000 || age < 0) {
                it.remove();
            }
        }
        if (this.entries.containsKey(normalizedKey)) {
            return false;
        }
        if (this.entries.size() >= 32) {
            // At 32 entries the first key in iteration order is removed to make room; that key is
            // the oldest only with a LinkedHashMap.
            this.entries.keySet().remove(this.entries.keySet().iterator().next());
        }
        this.entries.put(normalizedKey, Long.valueOf(now));
        return true;
    }

    /**
     * Here the stored value is a deadline: the key is blocked while now is before it, and at or
     * after it the entry is removed. E.g. deadline 5000 blocks at now = 4999 and frees at now = 5000.
     */
    public final boolean isKeyBlocked(long now, String key) {
        if (key == null) {
            return false;
        }
        Long deadline = (Long) this.entries.get(key);
        if (deadline == null) {
            return false;
        }
        if (now < deadline.longValue()) {
            return true;
        }
        this.entries.remove(key);
        return false;
    }
}
