/*
 * Stand-in for Firebase Realtime Database's ServerValue: placeholders that a write replaces with
 * the clock (TIMESTAMP) or with the stored number plus delta (increment), see Tree.resolve.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    public static Object increment(long delta) {
        return Collections.singletonMap(".sv", Collections.singletonMap("increment", delta));
    }
}
