/*
 * Mutable record of one cover: its view, label, tag, bounds, timestamp and accessibility window
 * id.
 */
package com.jalrenix.app.utils;

import android.widget.LinearLayout;

public final class CoverInfo {
    public String label;
    public LinearLayout view;
    public String tag = "";
    /**
     * Stays -1 until CoverAttachListener reads a valid window id.
     */
    public int windowId = -1;
    public int[] bounds;
    public long timestamp;
}
