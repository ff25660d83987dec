/*
 * When a cover's view is attached, this reads the view's accessibility window id and stores it in
 * the CoverInfo and, with the value 0L, in the guard's coverRemovedAt map. If the id cannot be
 * read, it sets the guard's windowIdWarned flag and logs a warning, only on the first such failure.
 * Detaching does nothing.
 */
package com.jalrenix.app.utils;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/** Records the accessibility window id of a cover once its view is attached. */
public final class CoverAttachListener implements View.OnAttachStateChangeListener {
    public final MultiWindowGuard guard;
    public final CoverInfo info;

    public CoverAttachListener(MultiWindowGuard guard, CoverInfo info) {
        this.guard = guard;
        this.info = info;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        // getClass() forces a NullPointerException here if guard is null.
        guard.getClass();
        // Stays -1 when no node info is returned or when reading it throws.
        int windowId = -1;
        try {
            AccessibilityNodeInfo node = view.createAccessibilityNodeInfo();
            if (node != null) {
                windowId = node.getWindowId();
                // recycle() is deprecated from API 33, so it is only called on older releases.
                if (Build.VERSION.SDK_INT < 33) {
                    node.recycle();
                }
            }
        } catch (Throwable e) {
        }
        // A negative id or Integer.MAX_VALUE counts as unreadable; for example, the -1 left above
        // by a null node info lands here.
        if (windowId < 0 || windowId == Integer.MAX_VALUE) {
            // Warn only once when the window id cannot be read.
            if (!guard.windowIdWarned) {
                // windowIdWarned doubles as the "already warned" gate, so later failures return
                // silently.
                guard.windowIdWarned = true;
                Log.w("MultiWindowGuard", "R7d: a cover's accessibility window id is unreadable — its events are matched by bounds instead");
                return;
            }
            return;
        }
        info.windowId = windowId;
        // Stores 0L under this window id, replacing any earlier value for the same id.
        guard.coverRemovedAt.put(windowId, 0L);
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
    }
}
