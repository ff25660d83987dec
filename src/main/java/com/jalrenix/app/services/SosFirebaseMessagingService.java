/*
 * Handles two kinds of FCM data message and keeps this device's push token recorded in Firebase. A
 * "wake_child" message restarts the child-side services and alarms, each step in its own try block
 * so one failure does not stop the rest. An "sos_alert" message is parsed with defaults for every
 * missing or bad field and becomes an insistent alarm notification; tapping it opens
 * ParentSignedInActivity and its full-screen intent opens SosAlarmActivity. Messages with no data
 * or any other type are ignored. onNewToken writes the token through a parent lookup by email and
 * also under the signed-in user's child entry.
 */
package com.jalrenix.app.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalrenix.app.activities.FailureLoggingListener;
import com.jalrenix.app.activities.ParentSignedInActivity;
import com.jalrenix.app.activities.SnapshotDispatchListener;
import com.jalrenix.app.activities.SosAlarmActivity;
import com.jalrenix.app.broadcasts.HeartbeatAlarmReceiver;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.KeepAliveManager;

import java.util.Locale;
import java.util.Map;

/**
 * FCM handler for SOS delivery + token refresh.
 */
public class SosFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * A fixed id means each new SOS replaces the one shown, whichever child sent it. The id and id
     * + 1 also serve as the request codes of the two PendingIntents.
     */
    private static final int    SOS_NOTIFICATION_ID = 9001;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        remoteMessage.getFrom();

        Map<String, String> data = remoteMessage.getData();
        // Notification-only messages carry no data map and end here.
        if (data == null || data.isEmpty()) {
            Log.w("SosFCMService", "Received FCM message with no data payload — ignoring.");
            return;
        }

        String type = data.get("type");

        // ── Wake command from parent ──────────────────────────────────────────
        // Restarts all child-side services.
        if ("wake_child".equals(type)) {
            Log.w("SosFCMService", "⚡ WAKE command received from parent — restarting all services");


            // 1. Restart MainForegroundService
            boolean storedFirstUse = MainForegroundService.instance != null;
            try {
                // storedFirstUse is read before this start call, so it records whether
                // MainForegroundService already had an instance; that value decides step 4.
                ContextCompat.startForegroundService(this,
                    new Intent(this, MainForegroundService.class));
            } catch (Exception e) {
                androidx.activity.result.LogAndTextHelpers.logError(e, new StringBuilder("Failed to restart MainForegroundService: "),
                        "SosFCMService");
            }

            // 2. Restart VPN — respect current pause state
            try {
                Intent vpnIntent = new Intent(this, ContentFilteringVpnService.class);
                boolean isGloballyPaused = getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE)
                                                       .getBoolean("internetPaused", false);
                // The VPN action follows the stored pause flag: true sends BLOCK_ALL, and false or
                // a missing flag sends START.
                vpnIntent.setAction(isGloballyPaused ? "com.jalrenix.app.services.BLOCK_ALL"
                        : "com.jalrenix.app.services.START");
                ContextCompat.startForegroundService(this, vpnIntent);
            } catch (Exception e) {
                androidx.activity.result.LogAndTextHelpers.logError(e, new StringBuilder("Failed to restart VPN service: "),
                        "SosFCMService");
            }

            // 3. Restart HeartbeatAlarmReceiver alarms
            try {
                // A failure here is ignored so the keep-alive step still runs.
                HeartbeatAlarmReceiver.scheduleNextAlarm(this);
            } catch (Exception ignored) {}

            // 4. Re-register the keep-alive triggers; refresh liveness only
            //    if MainForegroundService was already running.
            try {
                KeepAliveManager.registerTriggers(this);
                if (storedFirstUse) {
                    KeepAliveManager.refreshWakeLiveness(this);
                }
            } catch (Throwable ignored) {}
            // Returning here keeps a wake message from falling through to the SOS handling.
            return;
        }

        // ── SOS alert from child ──────────────────────────────────────────────
        if (!"sos_alert".equals(type)) return;

        String childName  = data.get("childName");
        String childEmail = data.get("childEmail");
        String latStr     = data.get("latitude");
        String lngStr     = data.get("longitude");
        String tsStr      = data.get("timestamp");

        // A missing or empty name becomes "Your child" in the title, body and both intents.
        String childDisplay = (childName != null && !childName.isEmpty())
            ? childName : "Your child";

        double latitude = 0;
        // Missing or unparsable coordinates stay at 0. A bad timestamp falls back to the time the
        // message was received.
        if (latStr != null) { try { latitude = Double.parseDouble(latStr); } catch (Exception ignored) {} }

        double longitude = 0;
        if (lngStr != null) { try { longitude = Double.parseDouble(lngStr); } catch (Exception ignored) {} }

        long timestamp = System.currentTimeMillis();
        if (tsStr != null)  { try { timestamp = Long.parseLong(tsStr); } catch (Exception ignored) {} }

        
        // Full-screen intent target: SosAlarmActivity.
        Context appCtx = getApplicationContext();
        Intent alarmIntent = new Intent(appCtx, SosAlarmActivity.class);
        alarmIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        alarmIntent.putExtra("child_name",  childDisplay);
        alarmIntent.putExtra("child_email", childEmail);
        alarmIntent.putExtra("latitude",    latitude);
        alarmIntent.putExtra("longitude",   longitude);
        alarmIntent.putExtra("timestamp",   timestamp);
        alarmIntent.putExtra("notif_id",    SOS_NOTIFICATION_ID);

        // FLAG_UPDATE_CURRENT means a later SOS overwrites the extras of this same PendingIntent,
        // so the alarm screen shows the newest child and position.
        PendingIntent fullScreenPi = PendingIntent.getActivity(
            appCtx,
            SOS_NOTIFICATION_ID,
            alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // ── Content PendingIntent ─────────────────────────────────────────────
        // Regular tap opens the parent app.
        Intent dismissIntent = new Intent(appCtx, ParentSignedInActivity.class);
        dismissIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        dismissIntent.putExtra("SOS_CHILD_NAME",  childDisplay);
        dismissIntent.putExtra("SOS_CHILD_EMAIL", childEmail);
        dismissIntent.putExtra("SOS_LATITUDE",    latitude);
        dismissIntent.putExtra("SOS_LONGITUDE",   longitude);
        dismissIntent.putExtra("SOS_TIMESTAMP",   timestamp);

        PendingIntent contentPi = PendingIntent.getActivity(
            appCtx,
            SOS_NOTIFICATION_ID + 1, // distinct request code from the full-screen intent
            dismissIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        String bodyText = childDisplay + " sent an SOS emergency alert! Tap to respond.";
        // 0 stands for "missing", so the coordinate line is added when either value is nonzero.
        // For example, 12.3456789 and 0 give "📍 12.34568, 0.00000"; Locale.US keeps the decimal
        // point regardless of the device language.
        if (latitude != 0 || longitude != 0) {
            bodyText += String.format(Locale.US, "\n📍 %.5f, %.5f", latitude, longitude);
        }

        // Prefer alarm tone; fall back to the ringtone.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // The alarm tone is preferred and the ringtone is the fallback; if both are null, the
        // sound branch below uses the system defaults instead.
        if (alarmSound == null) alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        String channelId = "sos_emergency";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appCtx, channelId);
            builder.setSmallIcon(R.drawable.ic_kidsafe);

    builder.setContentTitle("🆘 SOS Alert from " + childDisplay + "!");

    builder.setContentText(bodyText);


        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(bodyText);
        builder.setStyle(bigText);

    builder.setPriority(2);

    builder.setCategory("alarm");

    builder.setVisibility(1);

    builder.setAutoCancel(true);     // auto-cancel
    builder.setOngoing(false);     // not ongoing

    builder.setColor(0xFFCC1A1A);

    // Content intent: regular tap → open parent app
    // Full-screen intent: SosAlarmActivity
        builder.setContentIntent(contentPi);

        builder.setFullScreenIntent(fullScreenPi, true);


    // Vibration: long-pause-long-pause-long (urgent SOS pattern)
        // No delay, then three 500 ms buzzes separated by 200 ms pauses.
        builder.setVibrate(new long[]{0, 500, 200, 500, 200, 500});

    // LED: on 500ms / off 500ms (this also turns FLAG_SHOW_LIGHTS on)
        builder.setLights(0xFFCC1A1A, 500, 500);

        if (alarmSound != null) {
            // Play the sound on the alarm stream. The stream type and the legacy stream in the
            // audio attributes both point at the alarm stream, so the tone follows the alarm
            // volume rather than the ringer volume.
            builder.setSound(alarmSound, AudioManager.STREAM_ALARM);
        } else {
            // No sound available — use all system defaults.
            builder.setDefaults(Notification.DEFAULT_ALL);
            }

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_INSISTENT; // repeats sound and vibration until dismissed

        NotificationManager nm =
            (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the SOS is dropped without any error.
        if (nm != null) {
            nm.notify(SOS_NOTIFICATION_ID, notification);
        }
    }

    // ─── onNewToken: also saves the token to Firebase ───────────────────────
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        token.substring(0, 8);

        FirebaseUser parentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (parentUser == null) {
            Log.w("SosFCMService", "saveTokenToFirebase: no logged-in user, skipping.");
        } else {
            String parentEmail = parentUser.getEmail();
            // The parents lookup runs only when the account has an email. It matches users/parents
            // entries whose email child equals that email, and the listener gets both the email
            // and the new token.
            if (parentEmail != null) {
                FirebaseDatabase.getInstance()
                                .getReference("users")
                                .child("parents")
                                .orderByChild("email")
                                .equalTo(parentEmail)
                                .addListenerForSingleValueEvent(new SnapshotDispatchListener(parentEmail, 14, token));
            }
        }

        // Also store this device's FCM token under the child entry of the current user.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // This runs for any signed-in user, independently of the lookup above, so one account may
        // have its token written in both places. setValue replaces any token already stored.
        if (currentUser != null) {
            String childUid = currentUser.getUid();
            FirebaseDatabase.getInstance()
                .getReference("users/childs/" + childUid + "/fcmToken")
                .setValue(token)
                .addOnSuccessListener(new SosMessageAckListener(childUid, 0))
                .addOnFailureListener(new FailureLoggingListener(9));
        }
    }
}
