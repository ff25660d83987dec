/*
 * Keeps boot-time enforcement alive in the foreground until the main service takes over: once a
 * second (androidx.activity.PeriodicCheckTask case 16) it judges the foreground app through
 * BootEnforcer.checkForegroundApp. It stops as soon as the main service is up, when no child is
 * signed in, or after ten minutes. HeartbeatAlarmReceiver starts it on LOCKED_BOOT_COMPLETED.
 */
package com.jalrenix.app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.BootEnforcer;
import com.jalrenix.app.utils.ParentalControlUtils;

public class BootGuardService extends Service {
    private static final String TAG = "BootGuardService";
    private static final int NOTIFICATION_ID = 29;
    /** The guard gives up after this long even when the main service never comes up. */
    private static final long MAX_RUN_MS = 10L * 60L * 1000L;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /** elapsedRealtime when the guard started. */
    public long startedAt;
    private boolean running;

    /** One enforcement pass. */
    public static void tick(BootGuardService service) {
        BootEnforcer.checkForegroundApp(service, BootEnforcer.mainReporter, SystemClock.elapsedRealtime());
    }

    /** The main service is up, no child is signed in, or the guard has run long enough. */
    public static boolean shouldStop(BootGuardService service) {
        if (MainForegroundService.instance != null) {
            return true;
        }
        // Before the first unlock the child's id is not readable yet (credential storage).
        String uid = ParentalControlUtils.resolveCurrentUid(service);
        if ((uid == null || uid.isEmpty()) && BootEnforcer.isUserUnlocked(service)) {
            return true;
        }
        return SystemClock.elapsedRealtime() - service.startedAt >= MAX_RUN_MS;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());
        if (!running) {
            running = true;
            startedAt = SystemClock.elapsedRealtime();
            Log.w(TAG, "boot guard started");
            handler.post(new androidx.activity.PeriodicCheckTask(this, 16));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification() {
        String channel = MainForegroundService.CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(channel) == null) {
                nm.createNotificationChannel(new NotificationChannel(channel, "Protection", NotificationManager.IMPORTANCE_LOW));
            }
        }
        return new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_kidsafe)
                .setContentTitle("Junior Secure")
                .setContentText("Starting protection")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
}
