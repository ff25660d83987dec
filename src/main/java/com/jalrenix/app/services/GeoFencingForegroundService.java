/*
 * Parent-side foreground service that watches one child's safe zone: it finds the child by email
 * (SnapshotDispatchListener 10), keeps a listener on location/outOfFence and alerts the parent when
 * the child leaves the zone (FirebaseValueHandler 9). Started with the STOP action it switches the
 * child's fence off (FirebaseValueHandler 10) and ends.
 * Extras: com.jalrenix.app.utils.CHILD_EMAIL_EXTRA, com.jalrenix.app.utils.CHILD_NAME_EXTRA.
 */
package com.jalrenix.app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.activities.FirebaseValueHandler;
import com.jalrenix.app.activities.SnapshotDispatchListener;
import com.jalrenix.app.kids.R;

public class GeoFencingForegroundService extends Service {
    public static final String ACTION_STOP = "com.jalrenix.app.services.STOP_GEOFENCE";
    private static final int NOTIFICATION_ID = 8890;

    public String childEmail;
    public String childUid;
    /** users */
    public DatabaseReference database;
    public DatabaseReference fenceRef;
    public ValueEventListener fenceListener;

    @Override
    public void onCreate() {
        super.onCreate();
        database = FirebaseDatabase.getInstance().getReference("users");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());
        String email = intent != null ? intent.getStringExtra("com.jalrenix.app.utils.CHILD_EMAIL_EXTRA") : null;
        if (email != null) {
            childEmail = email;
        }
        if (childEmail == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            database.child("childs").orderByChild("email").equalTo(childEmail)
                    .addListenerForSingleValueEvent(new FirebaseValueHandler(this, 10));
            return START_NOT_STICKY;
        }
        if (fenceListener == null) {
            String name = intent != null ? intent.getStringExtra("com.jalrenix.app.utils.CHILD_NAME_EXTRA") : null;
            database.child("childs").orderByChild("email").equalTo(childEmail)
                    .addListenerForSingleValueEvent(new SnapshotDispatchListener(10, this, name));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (fenceRef != null && fenceListener != null) {
            fenceRef.removeEventListener(fenceListener);
        }
        fenceListener = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification() {
        String channel = NotificationHelper.MONITORING_STATUS_CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(channel) == null) {
                NotificationChannel ch = NotificationHelper.createMonitoringStatusChannel();
                NotificationHelper.setMonitoringChannelDescription(ch);
                NotificationHelper.hideChannelBadge(ch);
                nm.createNotificationChannel(ch);
            }
        }
        return new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_kidsafe)
                .setContentTitle("Safe zone")
                .setContentText("Watching the safe zone")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }
}
