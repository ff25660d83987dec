/*
 * Collects puts and removals in a pending map, then commit applies them to the owning
 * CachedPreferences' in-memory values under that object's lock: a requested clear comes first,
 * then all pending entries, with removals stored as removedMarker. The listener list is copied
 * inside the lock, and callbacks run outside it, once per listener for each pending key. Nothing
 * in this editor writes to disk. pending and cleared are not reset after commit, so committing the
 * same editor again reapplies them.
 */
package com.jalrenix.app.utils;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** Editor that applies pending changes to the in-memory cache of a {@link CachedPreferences}
 * and notifies its listeners. */
public final class PrefsEditor implements SharedPreferences.Editor {
    /**
     * Set by clear(); commit then empties the cached values before applying pending.
     */
    public boolean cleared;
    /**
     * Key to new value, or to removedMarker for a removal; a later put for the same key replaces
     * the earlier one.
     */
    public final HashMap pending = new HashMap();
    public final CachedPreferences prefs;

    public PrefsEditor(CachedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public final void apply() {
        // Runs synchronously and does exactly what commit does.
        commit();
    }

    @Override
    public final SharedPreferences.Editor clear() {
        this.cleared = true;
        return this;
    }

    @Override
    public final boolean commit() {
        ArrayList listeners;
        synchronized (prefs) {
            // The clear runs before putAll, so values put in this same editor survive the clear.
            if (this.cleared) {
                prefs.values.clear();
                // Marking the preferences cleared makes readDisk and getAll stop consulting the
                // disk file.
                prefs.cleared = true;
            }
            prefs.values.putAll(pending);
            // Listeners are copied under the lock so callbacks run without it and may register or
            // unregister listeners.
            listeners = new ArrayList(prefs.listeners);
        }
        if (!listeners.isEmpty()) {
            // Only pending keys are reported, including removals; keys wiped only by clear() get
            // no callback.
            for (String key : (Set<String>) pending.keySet()) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    try {
                        ((SharedPreferences.OnSharedPreferenceChangeListener) it.next()).onSharedPreferenceChanged(this.prefs, key);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return true;
    }

    @Override
    public final SharedPreferences.Editor putBoolean(String key, boolean value) {
        this.pending.put(key, Boolean.valueOf(value));
        return this;
    }

    @Override
    public final SharedPreferences.Editor putFloat(String key, float value) {
        this.pending.put(key, Float.valueOf(value));
        return this;
    }

    @Override
    public final SharedPreferences.Editor putInt(String key, int value) {
        this.pending.put(key, Integer.valueOf(value));
        return this;
    }

    @Override
    public final SharedPreferences.Editor putLong(String key, long value) {
        this.pending.put(key, Long.valueOf(value));
        return this;
    }

    @Override
    public final SharedPreferences.Editor putString(String key, String value) {
        // A null string is stored as a removal, so a later getString returns the caller's default.
        this.pending.put(key, value == null ? CachedPreferences.removedMarker : value);
        return this;
    }

    @Override
    public final SharedPreferences.Editor putStringSet(String key, Set set) {
        // The set is copied so later changes to the caller's set do not alter the pending value; a
        // null set means removal.
        this.pending.put(key, set == null ? CachedPreferences.removedMarker : new HashSet(set));
        return this;
    }

    @Override
    public final SharedPreferences.Editor remove(String key) {
        this.pending.put(key, CachedPreferences.removedMarker);
        return this;
    }
}
