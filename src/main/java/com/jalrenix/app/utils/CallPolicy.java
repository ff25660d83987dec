/*
 * Whether call apps may come to the front over a protection screen: yes, unless the parent turned
 * calls off in the bedtime policy (the main service mirrors that switch in a static field).
 */
package com.jalrenix.app.utils;

import com.jalrenix.app.services.MainForegroundService;

public abstract class CallPolicy {
    public static boolean allowsCallApps() {
        return !MainForegroundService.disableIncomingCallsStatic;
    }
}
