/*
 * Three-way result of a network check; UNKNOWN means the check gave no answer.
 */
package com.jalrenix.app.utils;

public enum NetworkState {
    UP,
    DOWN,
    UNKNOWN
}
