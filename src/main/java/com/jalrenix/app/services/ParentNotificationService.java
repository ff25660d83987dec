/*
 * Keeps a foreground service running for a signed-in parent, watches the users/childs node in
 * Firebase, and posts "left" and "arrived" safe-zone alerts. onCreate loads the stored state,
 * creates the channels and calls startForeground before anything else. onStartCommand then
 * attaches a SnapshotDispatchListener built with this service and the parent user. The static show
 * methods take the service as their context, so callers need a live instance, and they make sure
 * the alert channel exists before each post. A non-exported debug receiver calls the same two
 * alert methods with fixed test values, and onDestroy detaches the listener and unregisters that
 * receiver.
 */
package com.jalrenix.app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;
import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.activities.ChildDetailsActivity;
import com.jalrenix.app.activities.SnapshotDispatchListener;
import com.jalrenix.app.kids.R;

import java.util.HashMap;

public class ParentNotificationService extends Service {

    private static final String SAFE_ZONE_CHANNEL_ID = "safe_zone_alerts_v2";
    private static final String MONITOR_CHANNEL_ID = "parent_monitor_status";
    private static final int MONITOR_NOTIF_ID = 8888;

    /**
     * Set on each onStartCommand that finds a signed-in parent; onDestroy detaches only when both
     * this and childListener are non-null.
     */
    public DatabaseReference childrenRef;
    public SnapshotDispatchListener childListener;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * service.
     */
    public BroadcastReceiver testReceiver;

    // ── SOS: baseline timestamp, persisted in "parent_notif_prefs" ─────────
    public long sosBaselineTime;

    public final HashMap stateMap = new HashMap<>();
    /**
     * Opened in onCreate from the "zone_inside_state" file and null before that.
     */
    public SharedPreferences zoneStatePrefs;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null turns away any client that tries to
        // bind.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // ── SOS: load or initialise the persisted baseline ─────────────────
        // First launch stamps the current time; later starts reuse the stored value.
        {
            SharedPreferences notifPrefs =
                getSharedPreferences("parent_notif_prefs", Context.MODE_PRIVATE);
            sosBaselineTime = notifPrefs.getLong("sosBaselineTimestamp", 0);
            // 0 is getLong's default and marks "never stored". apply() writes in the background,
            // and later starts read back the original stamp instead of the current time.
            if (sosBaselineTime == 0) {
                sosBaselineTime = System.currentTimeMillis();
                notifPrefs.edit().putLong("sosBaselineTimestamp", sosBaselineTime).apply();
            }
        }

        // ── Persisted zone state ────────────────────────────────────────────
        zoneStatePrefs = getSharedPreferences("zone_inside_state", MODE_PRIVATE);

        // The alert channel is created up front, so an alert fired soon after start already has a
        // channel to post to.
        ensureNotificationChannel();

        // ── Silent channel for the foreground service status notification ──
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel silentChannel = NotificationHelper.createMonitoringStatusChannel();
            NotificationHelper.setMonitoringChannelDescription(silentChannel);
            NotificationHelper.hideChannelBadge(silentChannel);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The status channel has to exist before startForeground below, because on API 26+ a
            // notification posted to a channel id that doesn't exist is not shown.
            if (nm != null) nm.createNotificationChannel(silentChannel);
        }

        // ── FGS: start foreground IMMEDIATELY in onCreate ────────────────
        NotificationCompat.Builder fgsBuilder = new NotificationCompat.Builder(this, MONITOR_CHANNEL_ID);
            fgsBuilder.setSmallIcon(R.drawable.ic_kidsafe);

    fgsBuilder.setContentTitle("Junior Secure");

    fgsBuilder.setContentText("App is active");

    fgsBuilder.setPriority(-2);

    fgsBuilder.setSilent(true);
            fgsBuilder.setOngoing(true);
        Notification fgsNotif = fgsBuilder.build();
        startForeground(8888, fgsNotif);

        // This runs in onCreate, so the service becomes foreground before onStartCommand can stop
        // it for a missing user. A service started with startForegroundService must make this call
        // within a short window.
        startForeground(MONITOR_NOTIF_ID, fgsNotif);

        // ── Debug: test receiver for immediate notification triggers ────
        testReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action must match exactly. Both test actions use the fixed uid "test12345",
                // so repeated triggers reuse the same notification ids and replace the earlier
                // test alert.
                if ("com.jalrenix.app.TEST_SAFE_ZONE_NOTIFICATION".equals(intent.getAction())) {
                    showSafeZoneLeftNotification(
                        ParentNotificationService.this,
                        "Test Child",
                        "test12345",
                        "",
                        "School Zone (TEST)"
                    );
                } else if ("com.jalrenix.app.TEST_SAFE_ZONE_ENTERED".equals(intent.getAction())) {
                    showSafeZoneArrivedNotification(
                        ParentNotificationService.this,
                        "Test Child",
                        "test12345",
                        "",
                        "School Zone (TEST)"
                    );
                }
            }
        };
        IntentFilter testFilter = new IntentFilter();
        testFilter.addAction("com.jalrenix.app.TEST_SAFE_ZONE_NOTIFICATION");
        testFilter.addAction("com.jalrenix.app.TEST_SAFE_ZONE_ENTERED");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only this app can fire
        // the test alerts.
        registerReceiver(testReceiver, testFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the listener currently held in the fields is removed.
        if (childrenRef != null && childListener != null) {
            childrenRef.removeEventListener(childListener);
        }
        if (testReceiver != null) {
            unregisterReceiver(testReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FirebaseUser parent = FirebaseAuth.getInstance().getCurrentUser();

        // Without a signed-in parent there is nothing to watch. START_NOT_STICKY keeps the system
        // from restarting the service on its own.
        if (parent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (childrenRef != null && childListener != null) {
            childrenRef.removeEventListener(childListener);
        }

        childrenRef = FirebaseDatabase.getInstance()
                .getReference("users")
                .child("childs");

        // Each start detaches the previous listener, builds a new one and overwrites both fields,
        // so onDestroy only sees the most recent one.
        childListener = new SnapshotDispatchListener(13, this, parent);

        // A value listener fires once with the current data and again on every change under
        // users/childs until it is removed.
        childrenRef.addValueEventListener(childListener);

        // The system may restart the service with a null intent. That is harmless here because
        // this method never reads the intent, so a restart simply re-attaches a listener.
        return START_STICKY;
    }

    public static void showSafeZoneLeftNotification(ParentNotificationService service,
                                                    String childName, String childUid,
                                                    String childEmail, String zoneName) {
        // Make sure the channel exists before posting to it.
        service.ensureNotificationChannel();

        NotificationManager manager =
            (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the alert is dropped without any error.
        if (manager == null) return;

        // Java's % keeps the sign of hashCode, so ids fall in 1003..3001. For example, a hash of
        // -1234 gives -234 + 2002 = 1768. The same child always maps to the same id.
        int notifId = childUid.hashCode() % 1000 + 2002;

        FirebaseUser parentUser = FirebaseAuth.getInstance().getCurrentUser();
        // The parent email extra is optional and is left out when no one is signed in or the
        // account has no email.
        String parentEmail = parentUser != null ? parentUser.getEmail() : null;

        Intent intent = new Intent(service, ChildDetailsActivity.class);
        // Each value goes under two key names, so a reader that checks either prefix finds it.
        intent.putExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA", childEmail);
        intent.putExtra("com.jalrenix.app.utils.CHILD_EMAIL_EXTRA", childEmail);
        intent.putExtra("com.jalrenix.app.activities.CHILD_NAME_EXTRA", childName);
        intent.putExtra("com.jalrenix.app.utils.CHILD_NAME_EXTRA", childName);
        if (parentEmail != null) intent.putExtra("com.jalrenix.app.activities.PARENT_EMAIL_EXTRA", parentEmail);
        // Open on the Location tab
        intent.putExtra("STARTING_TAB", "location");
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP reuses an
        // open ChildDetailsActivity instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using notifId as the request code gives one PendingIntent per child. FLAG_UPDATE_CURRENT
        // refreshes its extras when it is reused, and API 31+ requires a mutability flag such as
        // FLAG_IMMUTABLE.
        PendingIntent contentIntent = PendingIntent.getActivity(
                service, notifId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // With the debug receiver's values this reads: Test Child has left "School Zone (TEST)"!
        // Tap to see their location. ⚠️
        String alertMessage = childName + " has left \"" + zoneName + "\"! "
            + "Tap to see their location. \u26A0\uFE0F";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, SAFE_ZONE_CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_kidsafe);

    builder.setContentTitle("🚨 Safe Zone: Left");

    builder.setContentText(alertMessage);


        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(alertMessage);
        builder.setStyle(bigText);

    builder.setPriority(1);

    builder.setAutoCancel(true);

    builder.setContentIntent(contentIntent);

    builder.setOnlyAlertOnce(true);

    builder.setDefaults(-1);

    builder.setColor(0xFFE53935);

        // Because the id depends only on the child, a new "left" alert for that child replaces the
        // old one instead of stacking.
        manager.notify(notifId, builder.build());
    }

    public static void showSafeZoneArrivedNotification(ParentNotificationService service,
                                                       String childName, String childUid,
                                                       String childEmail, String zoneName) {
        // Make sure the channel exists before posting to it.
        service.ensureNotificationChannel();

        NotificationManager manager =
            (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // The offset is 11001 here, so ids fall in 10002..12000. For example, a hash of -1234
        // gives -234 + 11001 = 10767, which keeps this id apart from the "left" range 1003..3001
        // and the SOS alarm range 4001..5999.
        int notifId = childUid.hashCode() % 1000 + 11001;

        FirebaseUser parentUser = FirebaseAuth.getInstance().getCurrentUser();
        String parentEmail = parentUser != null ? parentUser.getEmail() : null;

        Intent intent = new Intent(service, ChildDetailsActivity.class);
        intent.putExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA", childEmail);
        intent.putExtra("com.jalrenix.app.utils.CHILD_EMAIL_EXTRA", childEmail);
        intent.putExtra("com.jalrenix.app.activities.CHILD_NAME_EXTRA", childName);
        intent.putExtra("com.jalrenix.app.utils.CHILD_NAME_EXTRA", childName);
        if (parentEmail != null) intent.putExtra("com.jalrenix.app.activities.PARENT_EMAIL_EXTRA", parentEmail);
        // Open on the Location tab
        intent.putExtra("STARTING_TAB", "location");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(
                service, notifId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Built from the same two inputs as the "left" message, but ends with a check mark and has
        // no tap hint.
        String arrivalMessage = childName + " has arrived at \"" + zoneName + "\". ✅";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, SAFE_ZONE_CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_kidsafe);

    builder.setContentTitle("🟢 Safe Zone: Arrived");

    builder.setContentText(arrivalMessage);


        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(arrivalMessage);
        builder.setStyle(bigText);

    builder.setPriority(1);

    builder.setAutoCancel(true);

    builder.setContentIntent(contentIntent);

    builder.setOnlyAlertOnce(true);

    builder.setDefaults(-1);

    builder.setColor(0xFF43A047);

        // As with the "left" alert, a repeat arrival for the same child replaces the earlier
        // notification.
        manager.notify(notifId, builder.build());
    }

    /**
     * Returns early below API 26, where channels don't exist. Repeated calls are harmless because
     * re-creating an existing channel id only updates its name and description. The vibration
     * pattern below therefore takes effect only the first time the channel is created.
     */
    public final void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;

        NotificationChannel channel =
            NotificationHelper.createSafeZoneAlertsChannel();
            NotificationHelper.setSafeZoneChannelDescription(channel);
            channel.enableVibration(true);
            channel.enableLights(true);
            // No initial delay, then a 500 ms buzz, a 200 ms pause and another 500 ms buzz.
            channel.setVibrationPattern(
                new long[]{0, 500, 200, 500});
            manager.createNotificationChannel(channel);
    }
}
