/*
 * Edits one cache entry: hands out an output sink per value index and finishes the edit with
 * commit or abort, which call the owning cache's completeEdit, all while holding the cache
 * object's monitor. The editor only has effect while the entry's currentEditor points at it; a
 * stale editor gets a NullSink from newOutputStream, and commit or abort just mark it closed.
 * written tracks which indices had a stream opened for an entry that is not yet readable. The
 * expected order is to open streams and then call exactly one of commit or abort; any later
 * commit, abort or newOutputStream throws IllegalStateException.
 */
package com.jalrenix.app.utils;

import cache.DiskCache;
import cache.DiskCacheEntry;
import cache.EntryOutput;
import platform.FileDeleter;
import sinks.ByteSink;
import sinks.CacheLog;
import sinks.FileSink;
import sinks.NullSink;
import sinks.WriteTimeout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Logger;

public final class DiskCacheEditor {
    /**
     * The cache entry this editor writes; its currentEditor field decides whether this editor
     * still counts.
     */
    public final Object entry;
    /**
     * For a not-yet-readable entry, one flag per value index, set when a stream is opened for that
     * index; null when the entry was already readable.
     */
    public final Object written;
    /**
     * Set by commit and abort; from then on commit, abort and newOutputStream throw
     * IllegalStateException.
     */
    public boolean closed;
    /**
     * Owning cache, and also the monitor that commit, abort and newOutputStream synchronize on.
     */
    public final Object cache;

    /**
     * Stores the flag and the string as given and wraps both lists in read-only views, which are
     * not copies.
     */
    public DiskCacheEditor(String str, ArrayList arrayList, ArrayList arrayList2, boolean z) {
        this.closed = z;
        this.entry = Collections.unmodifiableList(arrayList);
        this.written = Collections.unmodifiableList(arrayList2);
        this.cache = str;
    }

    public final void abort() {
        // Locking on the cache makes the closed check, the completeEdit call and setting closed
        // one step against other editors of the same cache.
        synchronized (this.cache) {
            if (this.closed) {
                throw new IllegalStateException();
            }
            DiskCacheEntry diskCacheEntry = (DiskCacheEntry) this.entry;
            // Only the entry's current editor may finish the edit; a stale editor is closed
            // without calling completeEdit, so it cannot end another editor's work.
            if (diskCacheEntry.currentEditor == this) {
                ((DiskCache) this.cache).completeEdit(this, false);
            }
            this.closed = true;
        }
    }

    public final void commit() {
        synchronized (this.cache) {
            if (this.closed) {
                throw new IllegalStateException();
            }
            DiskCacheEntry diskCacheEntry = (DiskCacheEntry) this.entry;
            // Same guard as abort; the only difference is the true flag handed to completeEdit,
            // where abort passes false.
            if (diskCacheEntry.currentEditor == this) {
                ((DiskCache) this.cache).completeEdit(this, true);
            }
            this.closed = true;
        }
    }

    /**
     * Deletes the entry's dirty file for every value index and detaches this editor. It neither
     * takes the cache lock nor sets closed. A failed delete is ignored so the remaining files are
     * still tried and the editor is still detached.
     */
    public final void revert() {
        DiskCacheEntry diskCacheEntry = (DiskCacheEntry) this.entry;
        if (diskCacheEntry.currentEditor == this) {
            for (int i = 0; i < ((DiskCache) this.cache).valueCount; i++) {
                try {
                    ((FileDeleter) ((DiskCache) this.cache).fileStore).delete(diskCacheEntry.dirtyFiles[i]);
                } catch (IOException e) {
                }
            }
            // With currentEditor cleared, this editor is stale: later streams are NullSinks and
            // commit or abort skip completeEdit.
            diskCacheEntry.currentEditor = null;
        }
    }

    public DiskCacheEditor(DiskCache cache, DiskCacheEntry entry) {
        this.cache = cache;
        this.entry = entry;
        // An already readable entry needs no tracking, so written is only allocated for a new
        // entry, sized to the cache's valueCount.
        this.written = entry.readable ? null : new boolean[cache.valueCount];
    }

    /**
     * Returns a sink for value index i, which must be within both dirtyFiles and written, or the
     * array access throws.
     */
    public final ByteSink newOutputStream(int i) {
        synchronized (this.cache) {
            if (this.closed) {
                throw new IllegalStateException();
            }
            DiskCacheEntry diskCacheEntry = (DiskCacheEntry) this.entry;
            // A stale editor gets a NullSink rather than a sink on the entry's dirty file.
            if (diskCacheEntry.currentEditor != this) {
                Logger logger = CacheLog.logger;
                return new NullSink();
            }
            // Records that value i was opened, but only while the entry is not yet readable,
            // because written is null otherwise.
            if (!diskCacheEntry.readable) {
                ((boolean[]) this.written)[i] = true;
            }
            File file = diskCacheEntry.dirtyFiles[i];
            FileSink fileSink;
            try {
                ((FileDeleter) ((DiskCache) this.cache).fileStore).getClass();
                try {
                    Logger logger = CacheLog.logger;
                    // The IllegalArgumentException is not a FileNotFoundException, so neither
                    // catch handles it and it reaches the caller.
                    if (file == null) {
                        throw new IllegalArgumentException("file == null");
                    }
                    fileSink = new FileSink(new FileOutputStream(file), new WriteTimeout());
                } catch (FileNotFoundException e) {
                    // The parent directory may not exist yet; create it and retry once.
                    file.getParentFile().mkdirs();
                    Logger logger = CacheLog.logger;
                    // If this second attempt also fails, the outer catch turns the failure into a
                    // NullSink.
                    fileSink = new FileSink(new FileOutputStream(file), new WriteTimeout());
                }
            } catch (FileNotFoundException e) {
                Logger logger = CacheLog.logger;
                // A file that cannot be opened even after creating its directories yields a
                // NullSink instead of an exception.
                return new NullSink();
            }
            // The file sink is wrapped in an EntryOutput bound to this editor.
            return new EntryOutput(this, fileSink);
        }
    }
}
