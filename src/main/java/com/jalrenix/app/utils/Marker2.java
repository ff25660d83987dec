/*
 * Empty interface with no members for implementers to provide.
 */
package com.jalrenix.app.utils;

public interface Marker2 {
}
