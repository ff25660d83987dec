/*
 * Plain mutable holder of a child key, a nullable enabled flag and a label.
 */
package com.jalrenix.app.utils;

public final class ChildRecord {
    public String childKey;
    public Boolean enabled;
    public String label;
}
