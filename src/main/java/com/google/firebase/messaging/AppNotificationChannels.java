/*
 * The app's own notification-channel and vibration helpers (API 26+), outlined by the shrinker
 * into this library package. Each factory makes one of the app's channels with the id its
 * notifications are posted to; the one-argument helpers each apply one fixed setting.
 */
package com.google.firebase.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.VibrationEffect;

public final class AppNotificationChannels {

    private AppNotificationChannels() {
    }

    // ── Channel factories ────────────────────────────────────────────────────

    /** The app's general channel: protection status and install-request notices. */
    public static NotificationChannel generalChannel() {
        return new NotificationChannel("com.jalrenix.app.utils.CHANNEL_ID", "General",
                NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** SOS alerts from a child (alarm sound first). */
    public static NotificationChannel sosChannel() {
        return new NotificationChannel("sos_emergency", "SOS Emergency Alerts",
                NotificationManager.IMPORTANCE_HIGH);
    }

    /** The parent's remote "ring device" on the child's phone (ringtone first). */
    public static NotificationChannel ringDeviceChannel() {
        return new NotificationChannel("ring_device", "Ring Device",
                NotificationManager.IMPORTANCE_HIGH);
    }

    /** A child's phone that stopped reporting. */
    public static NotificationChannel childOfflineChannel() {
        return new NotificationChannel("child_offline", "Child Device Offline",
                NotificationManager.IMPORTANCE_HIGH);
    }

    /** A child that left a Safe Zone. */
    public static NotificationChannel safeZoneChannel() {
        return new NotificationChannel("safe_zone_alerts", "Safe Zone Alerts",
                NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Called before a channel is built; the channels need no shared set-up, so there is nothing
     * to do here.
     */
    public static void beforeChannelCreated() {
    }

    // ── Descriptions ─────────────────────────────────────────────────────────

    public static void describeSosChannel(NotificationChannel channel) {
        channel.setDescription("Emergency SOS alerts sent from your child's phone");
    }

    public static void describeRingDeviceChannel(NotificationChannel channel) {
        channel.setDescription("Rings this phone when your parent uses Ring Device");
    }

    public static void describeChildOfflineChannel(NotificationChannel channel) {
        channel.setDescription("Alerts when a child's phone stops reporting to the app");
    }

    public static void describeSafeZoneChannel(NotificationChannel channel) {
        channel.setDescription("Alerts when your child leaves a Safe Zone");
    }

    // ── Single settings ──────────────────────────────────────────────────────

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void enableLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    /** Alerts on this channel sound even in Do Not Disturb. */
    public static void bypassDoNotDisturb(NotificationChannel channel) {
        channel.setBypassDnd(true);
    }

    /** Alerts on this channel show in full on the lock screen. */
    public static void showOnLockScreen(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    /** A vibration that repeats the whole pattern until cancelled. */
    public static VibrationEffect repeatingVibration(long[] pattern) {
        return VibrationEffect.createWaveform(pattern, 0);
    }
}
