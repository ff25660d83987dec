/*
 * The main service's periodic heartbeat. Each run writes isOnline/lastSync for the signed-in child
 * (source "handler"); the REST copy of the beat is acknowledged through DelayedTask, which reads
 * `service` back from this object to record the acknowledgement. When the context is the running
 * MainForegroundService the beat re-posts itself on the service's handler.
 */
package com.jalrenix.app.services;

import android.content.Context;

import com.jalrenix.app.broadcasts.HeartbeatAlarmReceiver;
import com.jalrenix.app.utils.ParentalControlUtils;

public final class BootPolicy implements Runnable {
    /** Time between two heartbeats of the main service. */
    public static final long INTERVAL_MS = 120000L;

    /** The context the beat is written for and acknowledged in. */
    public final Context service;

    public BootPolicy(Context service) {
        this.service = service;
    }

    @Override
    public final void run() {
        String uid = ParentalControlUtils.resolveCurrentUid(service);
        if (uid != null && !uid.isEmpty()) {
            HeartbeatAlarmReceiver.writeHeartbeat(service, uid, System.currentTimeMillis(), "handler");
        }
        if (service instanceof MainForegroundService && MainForegroundService.instance == service) {
            MainForegroundService main = (MainForegroundService) service;
            main.handler.removeCallbacks(this);
            main.handler.postDelayed(this, INTERVAL_MS);
        }
    }
}
