/*
 * Holds one process-wide concurrent map of sessions, reached through static access.
 */
package com.jalrenix.app.utils;

import java.util.concurrent.ConcurrentHashMap;

public abstract class SessionRegistry {

    public static final ConcurrentHashMap sessions = new ConcurrentHashMap();
}
