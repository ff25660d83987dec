/*
 * Plain mutable holder for one node's class name, text, bounds and package.
 */
package com.jalrenix.app.utils;

public final class NodeLabel {
    public String className;
    public String text;
    public int[] bounds;
    public String packageName;
}
