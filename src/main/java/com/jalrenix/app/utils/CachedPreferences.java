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
        Boolean f = cachedFlag;
        if (f == null) {
            f = AppHealthUtils.isVpnProcess(context);
            cachedFlag = f;
        }
        return f;
    }

    /**
     * Static synchronization keeps two callers from creating two instances for the same name.
     */
    public static synchronized CachedPreferences getInstance(
            Context context, String name) {
        HashMap map = instances;
        CachedPreferences preferences = (CachedPreferences) map.get(name);
        if (preferences == null) {
            preferences = new CachedPreferences(context, name);
            map.put(name, preferences);
        }
        return preferences;
    }

    public final Object readDisk(String str) {
        Object obj;
        // Only the cleared check runs under the lock; the disk read happens outside it.
        synchronized (this) {
            if (cleared) {
                return null;
            }
        }
        try {
            // Any failure, like a missing key, yields null, which callers treat as absent.
            obj = this.context
                    .getSharedPreferences(this.name, 4)
                    .getAll()
                    .get(str);
        } catch (Throwable e) {
            obj = null;
        }
        return obj;
    }

    @Override
    public final boolean contains(String str) {
        // False for keys never set, removed, or marked by removedMarker.
        return lookup(str) != null;
    }

    public final synchronized Object readCached(String str) {
        Object obj;
        obj = this.values.containsKey(str) ? this.values.get(str) : null;
        return obj;
    }

    public final Object lookup(String str) {
        boolean containsKey;
        synchronized (this) {
            containsKey = this.values.containsKey(str);
        }
        // A key present in values, even as removedMarker, never falls through to the disk file.
        if (!containsKey) {
            return readDisk(str);
        }
        Object obj = readCached(str);
        // The marker is translated to null so callers see a removed key as absent.
        if (obj == removedMarker) {
            return null;
        }
        return obj;
    }

    @Override
    public final Editor edit() {
        // Each call returns a new editor, so pending edits are not shared between editors.
        return new PrefsEditor(this);
    }

    @Override
    public final Map getAll() {
        HashMap hashMap = new HashMap();
        boolean z;
        synchronized (this) {
            z = this.cleared;
        }
        // The disk map is loaded first and the cached values are overlaid on it; for example, disk
        // {a=1, b=2} with values {b=marker, c=3} gives {a=1, c=3}.
        if (!z) {
            try {
                hashMap.putAll(
                        this.context
                                .getSharedPreferences(this.name, 4)
                                .getAll());
            } catch (Throwable e) {
            }
        }
        synchronized (this) {
            for (Map.Entry entry : (Set<Map.Entry>) this.values.entrySet()) {
                if (entry.getValue() == removedMarker) {
                    hashMap.remove(entry.getKey());
                } else {
                    hashMap.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return hashMap;
    }

    @Override
    public final boolean getBoolean(String str, boolean z) {
        Object lookup = lookup(str);
        // No conversion between types: an Integer stored under the key makes getLong return the
        // default. The same holds for the other typed getters.
        return lookup instanceof Boolean ? ((Boolean) lookup).booleanValue() : z;
    }

    @Override
    public final float getFloat(String str, float f) {
        Object lookup = lookup(str);
        return lookup instanceof Float ? ((Float) lookup).floatValue() : f;
    }

    @Override
    public final int getInt(String str, int i) {
        Object lookup = lookup(str);
        return lookup instanceof Integer ? ((Integer) lookup).intValue() : i;
    }

    @Override
    public final long getLong(String str, long j) {
        Object lookup = lookup(str);
        return lookup instanceof Long ? ((Long) lookup).longValue() : j;
    }

    @Override
    public final String getString(String str, String str2) {
        Object lookup = lookup(str);
        return lookup instanceof String ? (String) lookup : str2;
    }

    @Override
    public final Set getStringSet(String str, Set set) {
        Object lookup = lookup(str);
        // Returns a copy, so changes to the returned set do not touch the cached value.
        return lookup instanceof Set ? new HashSet((Set) lookup) : set;
    }

    @Override
    public final synchronized void registerOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        // Null and already registered listeners are ignored.
        if (onSharedPreferenceChangeListener != null
                && !this.listeners.contains(onSharedPreferenceChangeListener)) {
            this.listeners.add(onSharedPreferenceChangeListener);
        }
    }

    @Override
    public final synchronized void unregisterOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        this.listeners.remove(onSharedPreferenceChangeListener);
    }
}
