/*
 * Keeps the child's services coming back. scheduleAction sets a one-shot wake-up alarm that sends
 * the given action to HeartbeatAlarmReceiver; registerTriggers sets the repeating 15-minute
 * keep-alive alarm (action com.jalrenix.ACTION_KEEPALIVE). refreshWakeLiveness marks the child
 * online after a wake message found the main service running. isServiceRunning reads this app's
 * running services (null when that cannot be read). financialPackages lists the installed payment
 * and wallet apps that the VPN leaves outside the tunnel.
 */
package com.jalrenix.app.utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.broadcasts.HeartbeatAlarmReceiver;
import com.jalrenix.app.services.MainForegroundService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class KeepAliveManager {
    private static final String TAG = "KeepAlive";

    public static final String ACTION_KEEPALIVE = "com.jalrenix.ACTION_KEEPALIVE";
    public static final int KEEPALIVE_REQUEST_CODE = 9906;
    public static final long KEEPALIVE_INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    /** Payment and wallet apps that stop working behind a filtering VPN. */
    public static final String[] FINANCIAL_PACKAGES = {
            "com.google.android.apps.walletnfcrel",
            "com.google.android.apps.nbu.paisa.user",
            "com.paypal.android.p2pmobile",
            "com.phonepe.app",
            "net.one97.paytm",
            "com.samsung.android.spay",
            "com.venmo",
            "com.squareup.cash",
            "com.revolut.revolut",
            "com.transferwise.android"
    };

    private static PendingIntent alarmIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, HeartbeatAlarmReceiver.class);
        intent.setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    /** One wake-up alarm, delayMs from now, that delivers {@code action} to HeartbeatAlarmReceiver. */
    public static void scheduleAction(Context context, String action, int requestCode, long delayMs) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            long at = SystemClock.elapsedRealtime() + Math.max(0L, delayMs);
            PendingIntent pi = alarmIntent(context, action, requestCode);
            if (Build.VERSION.SDK_INT >= 23) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            } else {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            }
        } catch (Throwable t) {
            Log.w(TAG, "alarm " + action + " not set: " + t.getMessage());
        }
    }

    /** (Re)sets the repeating keep-alive alarm; setting it again replaces the earlier one. */
    public static void registerTriggers(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + KEEPALIVE_INTERVAL_MS, KEEPALIVE_INTERVAL_MS,
                    alarmIntent(context, ACTION_KEEPALIVE, KEEPALIVE_REQUEST_CODE));
        } catch (Throwable t) {
            Log.w(TAG, "keep-alive alarm not set: " + t.getMessage());
        }
    }

    /** After a wake message: the child is online (isOnline, lastSync) and its liveness/d marker is cleared. */
    public static void refreshWakeLiveness(Context context) {
        String uid = ParentalControlUtils.resolveCurrentUid(context);
        if (uid == null) return;
        try {
            HashMap<String, Object> presence = new HashMap<>();
            presence.put("isOnline", true);
            presence.put("lastSync", System.currentTimeMillis());
            FirebaseDatabase.getInstance().getReference("users").child("childs").child(uid).updateChildren(presence);
            FirebaseDatabase.getInstance().getReference("liveness").child(uid).child("d").removeValue();
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("liveness refresh failed: "), TAG);
        }
    }

    public static Boolean isMainServiceRunning(Context context) {
        return isServiceRunning(context, MainForegroundService.class.getName());
    }

    /** Whether a service of this app with that class name is running; null when unknown. */
    public static Boolean isServiceRunning(Context context, String className) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return null;
            List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
            if (services == null) return null;
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.service != null && className.equals(info.service.getClassName())
                        && context.getPackageName().equals(info.service.getPackageName())) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        } catch (Throwable t) {
            return null;
        }
    }

    /** The installed apps of FINANCIAL_PACKAGES. */
    public static ArrayList<String> financialPackages(Context context) {
        ArrayList<String> installed = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (String pkg : FINANCIAL_PACKAGES) {
            try {
                pm.getApplicationInfo(pkg, 0);
                installed.add(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return installed;
    }
}
