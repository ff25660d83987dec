/*
 * Notification channels and receiver registrations of the services: the parent's silent
 * monitoring-status channel and safe-zone alert channel, the child's protection-repair channel,
 * and the API 33+ receiver registrations that need an export flag.
 */
package com.jalrenix.app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

public final class NotificationHelper {
    public static final String MONITORING_STATUS_CHANNEL_ID = "parent_monitor_status";
    public static final String SAFE_ZONE_ALERTS_CHANNEL_ID = "safe_zone_alerts_v2";
    public static final String PROTECTION_REPAIR_CHANNEL_ID = "protection_repair";

    private NotificationHelper() {
    }

    public static NotificationChannel createMonitoringStatusChannel() {
        return new NotificationChannel(MONITORING_STATUS_CHANNEL_ID, "Monitoring status", NotificationManager.IMPORTANCE_MIN);
    }

    public static void setMonitoringChannelDescription(NotificationChannel channel) {
        channel.setDescription("Shows that Junior Secure is watching your children's devices.");
    }

    public static void hideChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static NotificationChannel createSafeZoneAlertsChannel() {
        return new NotificationChannel(SAFE_ZONE_ALERTS_CHANNEL_ID, "Safe zone alerts", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setSafeZoneChannelDescription(NotificationChannel channel) {
        channel.setDescription("Alerts when a child leaves or arrives at a safe zone.");
    }

    public static NotificationChannel getProtectionRepairChannel(NotificationManager manager) {
        return manager.getNotificationChannel(PROTECTION_REPAIR_CHANNEL_ID);
    }

    public static NotificationChannel createProtectionRepairChannel() {
        return new NotificationChannel(PROTECTION_REPAIR_CHANNEL_ID, "Protection repair", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setProtectionChannelDescription(NotificationChannel channel) {
        channel.setDescription("Asks to turn a protection setting back on.");
    }

    /** API 33+: registers for system broadcasts, which need the exported flag. */
    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /** API 33+: as registerReceiverCompat, with onReceive run on the handler's thread. */
    public static void registerReceiverWithHandler(Context context, BroadcastReceiver receiver, IntentFilter filter, Handler handler) {
        context.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_EXPORTED);
    }
}
