/*
 * Mutable snapshot of one accessibility window: the platform AccessibilityWindowInfo alongside
 * fields for its bounds, layer, type, title, package and focus flags.
 */
package com.jalrenix.app.utils;

import android.view.accessibility.AccessibilityWindowInfo;

public final class WindowInfo {
    public int[] bounds;
    public AccessibilityWindowInfo window;
    public int layer;
    public int depth;
    public int displayId;
    public int type;
    public String title;
    public int priority;
    public boolean active;
    public boolean accessible;
    public boolean focused;
    public String packageName;
}
