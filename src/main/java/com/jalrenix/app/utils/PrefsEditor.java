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
        HashMap hashMap = this.pending;
        CachedPreferences cachedPreferences = this.prefs;
        ArrayList arrayList;
        synchronized (cachedPreferences) {
            // The clear runs before putAll, so values put in this same editor survive the clear.
            if (this.cleared) {
                cachedPreferences.values.clear();
                // Marking the preferences cleared makes readDisk and getAll stop consulting the
                // disk file.
                cachedPreferences.cleared = true;
            }
            cachedPreferences.values.putAll(hashMap);
            // Listeners are copied under the lock so callbacks run without it and may register or
            // unregister listeners.
            arrayList = new ArrayList(cachedPreferences.listeners);
        }
        if (!arrayList.isEmpty()) {
            // Only pending keys are reported, including removals; keys wiped only by clear() get
            // no callback.
            for (String str : (Set<String>) hashMap.keySet()) {
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    try {
                        ((SharedPreferences.OnSharedPreferenceChangeListener) it.next()).onSharedPreferenceChanged(this.prefs, str);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return true;
    }

    @Override
    public final SharedPreferences.Editor putBoolean(String str, boolean z) {
        this.pending.put(str, Boolean.valueOf(z));
        return this;
    }

    @Override
    public final SharedPreferences.Editor putFloat(String str, float f) {
        this.pending.put(str, Float.valueOf(f));
        return this;
    }

    @Override
    public final SharedPreferences.Editor putInt(String str, int i) {
        this.pending.put(str, Integer.valueOf(i));
        return this;
    }

    @Override
    public final SharedPreferences.Editor putLong(String str, long j) {
        this.pending.put(str, Long.valueOf(j));
        return this;
    }

    @Override
    public final SharedPreferences.Editor putString(String str, String str2) {
        // A null string is stored as a removal, so a later getString returns the caller's default.
        this.pending.put(str, str2 == null ? CachedPreferences.removedMarker : str2);
        return this;
    }

    @Override
    public final SharedPreferences.Editor putStringSet(String str, Set set) {
        // The set is copied so later changes to the caller's set do not alter the pending value; a
        // null set means removal.
        this.pending.put(str, set == null ? CachedPreferences.removedMarker : new HashSet(set));
        return this;
    }

    @Override
    public final SharedPreferences.Editor remove(String str) {
        this.pending.put(str, CachedPreferences.removedMarker);
        return this;
    }
}
