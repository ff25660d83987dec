/*
 * Mutable record of one cover: its view, package name, key, bounds, timestamp and accessibility window
 * id.
 */
package com.jalrenix.app.utils;

import android.widget.LinearLayout;

public final class CoverInfo {
    public String packageName;
    public LinearLayout view;
    public String key = "";
    /**
     * Stays -1 until CoverAttachListener reads a valid window id.
     */
    public int windowId = -1;
    public int[] bounds;
    public long timestamp;
}
