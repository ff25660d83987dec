/*
 * The parent's notifications of a child's security alerts (users/childs/<uid>/securityAlerts,
 * written on the child by TamperAlerts, the PIN lockout and the root check). ParentNotificationService
 * hands it each of its children on every change (SnapshotDispatchListener 13). An alert written
 * after the service started is posted once, on the alert channel the service keeps
 * (NotificationHelper.SAFE_ZONE_ALERTS_CHANNEL_ID); tapping it opens that child's dashboard.
 */
package com.jalrenix.app.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.jalrenix.app.activities.ChildDetailsActivity;
import com.jalrenix.app.kids.R;

import java.util.Map;
import java.util.WeakHashMap;

public final class SecurityAlertNotifier {
    /** When each service instance first handed over its children: older alerts were there before it. */
    private static final Map<ParentNotificationService, Long> since = new WeakHashMap<>();

    private SecurityAlertNotifier() {
    }

    @SuppressWarnings("unchecked")
    public static void notifyNew(ParentNotificationService service, DataSnapshot child, String childName) {
        Long start = since.get(service);
        if (start == null) {
            start = System.currentTimeMillis();
            since.put(service, start);
        }
        for (DataSnapshot alert : child.child("securityAlerts").getChildren()) {
            Long timestamp = alert.child("timestamp").getValue(Long.class);
            String stateKey = "security_" + child.getKey() + "_" + alert.getKey();
            if (timestamp == null || timestamp < start || service.stateMap.containsKey(stateKey)) continue;
            service.stateMap.put(stateKey, "notified");
            String message = alert.child("message").getValue(String.class);
            if (message == null) message = alert.child("type").getValue(String.class);
            post(service, child, childName, stateKey.hashCode(), message);
        }
    }

    private static void post(ParentNotificationService service, DataSnapshot child, String childName, int id,
                             String message) {
        service.ensureNotificationChannel();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        String childEmail = child.child("email").getValue(String.class);
        FirebaseUser parent = FirebaseAuth.getInstance().getCurrentUser();
        Intent intent = new Intent(service, ChildDetailsActivity.class);
        intent.putExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA", childEmail);
        intent.putExtra("com.jalrenix.app.activities.CHILD_NAME_EXTRA", childName);
        if (parent != null && parent.getEmail() != null) {
            intent.putExtra("com.jalrenix.app.activities.PARENT_EMAIL_EXTRA", parent.getEmail());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent open = PendingIntent.getActivity(service, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String text = childName + "'s phone: " + (message != null ? message : "a protection setting was changed.");
        manager.notify(id, new NotificationCompat.Builder(service, NotificationHelper.SAFE_ZONE_ALERTS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_kidsafe)
                .setContentTitle("\u26a0\ufe0f Security alert")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(open)
                .build());
    }
}
