/*
 * Keeps one instance per name through getInstance. Reads first check the in-memory values map,
 * which PrefsEditor commits fill, and fall back to the platform SharedPreferences file of the same
 * name, opened with mode 4 (MODE_MULTI_PROCESS). A removedMarker in values hides a disk value, and
 * once cleared is set the disk file is ignored entirely. Nothing here writes to disk. Typed
 * getters return the caller's default when a key is absent or holds another type.
 */
package com.jalrenix.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A {@link SharedPreferences} view that layers in-memory edits over the on-disk file. */
public final class CachedPreferences implements SharedPreferences {
    /** Stands in the cache for a removed key. */
    public static final Object removedMarker = new Object();
    public final String name;
    /**
     * Name to instance; the first Context passed for a name is the one kept, and later calls reuse
     * it.
     */
    public static final HashMap instances = new HashMap();
    public final Context context;
    /**
     * Key to committed value or removedMarker; guarded by this object's monitor.
     */
    public final HashMap values = new HashMap();
    /**
     * Registered change listeners without duplicates, copied by PrefsEditor.commit before
     * notifying.
     */
    public final ArrayList listeners = new ArrayList();
    /** Set once an editor cleared everything; the disk file is no longer consulted. */
    public boolean cleared = false;

    /**
     * Null until loadFlag first runs; volatile so other threads see the stored result.
     */
    public static volatile Boolean cachedFlag = null;

    public CachedPreferences(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    /**
     * Computes the flag via ProcessUtils.isVpnProcess once and caches it; two threads racing on
     * the first call may both compute it, and the last write is kept.
     */
    public static boolean loadFlag(Context context) {
        Boolean flag = cachedFlag;
        if (flag == null) {
            flag = AppHealthUtils.isVpnProcess(context);
            cachedFlag = flag;
        }
        return flag;
    }

    /**
     * Static synchronization keeps two callers from creating two instances for the same name.
     */
    public static synchronized CachedPreferences getInstance(
            Context context, String name) {
        CachedPreferences preferences = (CachedPreferences) instances.get(name);
        if (preferences == null) {
            preferences = new CachedPreferences(context, name);
            instances.put(name, preferences);
        }
        return preferences;
    }

    public final Object readDisk(String key) {
        Object value;
        // Only the cleared check runs under the lock; the disk read happens outside it.
        synchronized (this) {
            if (cleared) {
                return null;
            }
        }
        try {
            // Any failure, like a missing key, yields null, which callers treat as absent.
            value = this.context
                    .getSharedPreferences(this.name, 4)
                    .getAll()
                    .get(key);
        } catch (Throwable e) {
            value = null;
        }
        return value;
    }

    @Override
    public final boolean contains(String key) {
        // False for keys never set, removed, or marked by removedMarker.
        return lookup(key) != null;
    }

    public final synchronized Object readCached(String key) {
        return this.values.containsKey(key) ? this.values.get(key) : null;
    }

    public final Object lookup(String key) {
        boolean inCache;
        synchronized (this) {
            inCache = this.values.containsKey(key);
        }
        // A key present in values, even as removedMarker, never falls through to the disk file.
        if (!inCache) {
            return readDisk(key);
        }
        Object value = readCached(key);
        // The marker is translated to null so callers see a removed key as absent.
        if (value == removedMarker) {
            return null;
        }
        return value;
    }

    @Override
    public final Editor edit() {
        // Each call returns a new editor, so pending edits are not shared between editors.
        return new PrefsEditor(this);
    }

    @Override
    public final Map getAll() {
        HashMap all = new HashMap();
        boolean wasCleared;
        synchronized (this) {
            wasCleared = this.cleared;
        }
        // The disk map is loaded first and the cached values are overlaid on it; for example, disk
        // {a=1, b=2} with values {b=marker, c=3} gives {a=1, c=3}.
        if (!wasCleared) {
            try {
                all.putAll(
                        this.context
                                .getSharedPreferences(this.name, 4)
                                .getAll());
            } catch (Throwable e) {
            }
        }
        synchronized (this) {
            for (Map.Entry entry : (Set<Map.Entry>) this.values.entrySet()) {
                if (entry.getValue() == removedMarker) {
                    all.remove(entry.getKey());
                } else {
                    all.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return all;
    }

    @Override
    public final boolean getBoolean(String key, boolean defValue) {
        Object value = lookup(key);
        // No conversion between types: an Integer stored under the key makes getLong return the
        // default. The same holds for the other typed getters.
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : defValue;
    }

    @Override
    public final float getFloat(String key, float defValue) {
        Object value = lookup(key);
        return value instanceof Float ? ((Float) value).floatValue() : defValue;
    }

    @Override
    public final int getInt(String key, int defValue) {
        Object value = lookup(key);
        return value instanceof Integer ? ((Integer) value).intValue() : defValue;
    }

    @Override
    public final long getLong(String key, long defValue) {
        Object value = lookup(key);
        return value instanceof Long ? ((Long) value).longValue() : defValue;
    }

    @Override
    public final String getString(String key, String defValue) {
        Object value = lookup(key);
        return value instanceof String ? (String) value : defValue;
    }

    @Override
    public final Set getStringSet(String key, Set defValue) {
        Object value = lookup(key);
        // Returns a copy, so changes to the returned set do not touch the cached value.
        return value instanceof Set ? new HashSet((Set) value) : defValue;
    }

    @Override
    public final synchronized void registerOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) {
        // Null and already registered listeners are ignored.
        if (listener != null
                && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public final synchronized void unregisterOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) {
        this.listeners.remove(listener);
    }
}
