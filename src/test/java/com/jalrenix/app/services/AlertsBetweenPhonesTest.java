package com.jalrenix.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.AccountStore;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.activities.ChildDetailsActivity;
import com.jalrenix.app.activities.ParentSignedInActivity;
import com.jalrenix.app.activities.SosAlarmActivity;
import com.jalrenix.app.ai.LocalAIManager;
import com.jalrenix.app.utils.TamperAlerts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Alerts between the phones: the push messages the parent's and the child's phones
 * receive, safe-zone crossings, tamper alerts and unsafe searches reaching the parent.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsBetweenPhonesTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private final NotificationManager notifications =
            (NotificationManager) ApplicationProvider.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        TestWorld.reset();
        TamperAlerts.tamperAlertsInFlight.clear();
        Map<String, Object> child = new HashMap<>();
        child.put("name", "Sam");
        child.put("email", "sam@kids.test");
        child.put("parentEmail", "mum@kids.test");
        child.put("parentUid", "mum1");
        child.put("lastSync", 1L);
        FirebaseDatabase.getInstance().getReference("users/childs/kid1").setValue(child);
        Map<String, Object> parent = new HashMap<>();
        parent.put("name", "Mum");
        parent.put("email", "mum@kids.test");
        FirebaseDatabase.getInstance().getReference("users/parents/mum1").setValue(parent);
        TestWorld.idle();
    }

    private static void signIn(String uid, String email) {
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithCustomToken(AccountStore.mintCustomToken(uid, email));
        TestWorld.idle();
    }

    /** The parent's notification service, started as the parent's home screen starts it. */
    private ParentNotificationService parentService() {
        signIn("mum1", "mum@kids.test");
        ParentNotificationService service = Robolectric.buildService(ParentNotificationService.class).create().get();
        service.onStartCommand(new Intent(app, ParentNotificationService.class), 0, 1);
        TestWorld.idle();
        return service;
    }

    private static Object read(String path) {
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { out[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        TestWorld.idle();
        return out[0];
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            CharSequence title = shadowOf(n).getContentTitle();
            if (title != null) titles.add(title.toString());
        }
        return titles;
    }

    private Notification titled(String title) {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (title.equals(String.valueOf(shadowOf(n).getContentTitle()))) return n;
        }
        throw new AssertionError("no notification " + title + " in " + titles());
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            TestWorld.idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    // ── The SOS push message on the parent's phone ──────────────────

    @Test
    public void sosPushRaisesTheAlarmAndOpensTheParentsSosDialog() {
        signIn("mum1", "mum@kids.test");
        SosFirebaseMessagingService messaging = Robolectric.buildService(SosFirebaseMessagingService.class).create().get();
        messaging.onMessageReceived(new RemoteMessage.Builder("parent@fcm").addData("type", "sos_alert")
                .addData("childName", "Sam").addData("childEmail", "sam@kids.test")
                .addData("latitude", "51.5007").addData("longitude", "-0.1246").build());

        Notification alarm = titled("\ud83c\udd98 SOS Alert from Sam!");
        assertEquals("sos_emergency", alarm.getChannelId());
        assertTrue((alarm.flags & Notification.FLAG_INSISTENT) != 0);
        Intent fullScreen = shadowOf(alarm.fullScreenIntent).getSavedIntent();
        assertEquals(SosAlarmActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals(51.5007, fullScreen.getDoubleExtra("latitude", 0), 1e-9);
        Intent tap = shadowOf(alarm.contentIntent).getSavedIntent();
        Robolectric.buildActivity(ParentSignedInActivity.class, tap).setup();
        TestWorld.idle();
        android.widget.TextView title = org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("\ud83c\udd98 SOS Alert from Sam!", title.getText().toString());
    }

    @Test
    public void newPushTokenIsStoredOnTheParentsNode() {
        signIn("mum1", "mum@kids.test");
        SosFirebaseMessagingService messaging = Robolectric.buildService(SosFirebaseMessagingService.class).create().get();
        messaging.onNewToken("token-0123456789");
        TestWorld.idle();
        assertEquals("token-0123456789", read("users/parents/mum1/fcmToken"));
    }

    // ── Waking the child ─────────────────────────────────────────────

    @Test
    public void wakeMessageRestartsTheChildsServicesAndAlarms() {
        signIn("kid1", "sam@kids.test");
        app.getSharedPreferences("com.jalrenix.app.cache", 0).edit().putBoolean("internetPaused", true).commit();
        SosFirebaseMessagingService messaging = Robolectric.buildService(SosFirebaseMessagingService.class).create().get();
        messaging.onMessageReceived(new RemoteMessage.Builder("child@fcm").addData("type", "wake_child").build());

        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        assertEquals(MainForegroundService.class.getName(), first.getComponent().getClassName());
        assertEquals(ContentFilteringVpnService.class.getName(), second.getComponent().getClassName());
        assertEquals("com.jalrenix.app.services.BLOCK_ALL", second.getAction());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(titles().isEmpty());
    }

    // ── Safe-zone crossings ──────────────────────────────────────────

    private void moveTo(double lat, double lng) {
        TestWorld.idleFor(SafeZoneTracker.MIN_INTERVAL_MS + 1000L);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestWorld.idle();
    }

    @Test
    public void leavingTheSafeZoneIsDecidedOnceAndNotifiesTheParent() {
        Map<String, Object> zone = new HashMap<>();
        zone.put("name", "School");
        zone.put("latitude", 51.5000);
        zone.put("longitude", -0.1200);
        zone.put("radius", 200.0);
        FirebaseDatabase.getInstance().getReference("users/childs/kid1/safeZones/z1").setValue(zone);
        Map<String, Object> fence = new HashMap<>();
        fence.put("geoFence", true);
        fence.put("fenceCenterLatitude", 51.5000);
        fence.put("fenceCenterLongitude", -0.1200);
        fence.put("fenceDiameter", 200.0);
        fence.put("outOfFence", false);
        FirebaseDatabase.getInstance().getReference("users/childs/kid1/location").setValue(fence);
        parentService();

        // The child's phone: the main service runs the tracker.
        signIn("kid1", "sam@kids.test");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildService(MainForegroundService.class).create().startCommand(0, 1);
        TestWorld.idle();

        moveTo(51.5001, -0.1201);
        assertEquals(51.5001, ((Number) read("users/childs/kid1/location/latitude")).doubleValue(), 1e-9);
        assertEquals(Boolean.FALSE, read("users/childs/kid1/location/outOfFence"));
        moveTo(51.5100, -0.1200);
        // One reading outside is not yet a crossing on the child; the parent's service already tells.
        assertEquals(Boolean.FALSE, read("users/childs/kid1/location/outOfFence"));
        Notification left = titled("\ud83d\udea8 Safe Zone: Left");
        assertEquals("Sam has left \"School\"! Tap to see their location. \u26a0\ufe0f", shadowOf(left).getContentText().toString());
        moveTo(51.5110, -0.1201);
        assertEquals(Boolean.TRUE, read("users/childs/kid1/location/outOfFence"));
        assertEquals(3, ((Map<?, ?>) read("users/childs/kid1/locationHistory")).size());
        assertFalse(titles().contains("\ud83d\udfe2 Safe Zone: Arrived"));

        // Tapping the notification opens that child's location on the parent's phone.
        signIn("mum1", "mum@kids.test");
        Intent tap = shadowOf(left.contentIntent).getSavedIntent();
        ChildDetailsActivity details = Robolectric.buildActivity(ChildDetailsActivity.class, tap).setup().get();
        TestWorld.idle();
        androidx.fragment.app.Fragment shown = details.getSupportFragmentManager()
                .findFragmentById(com.jalrenix.app.kids.R.id.fragmentContainer);
        assertTrue(String.valueOf(shown), shown instanceof app.monitor.LocationFragment);
        assertEquals("sam@kids.test", ((app.monitor.LocationFragment) shown).childEmail);

        moveTo(51.5002, -0.1202);
        moveTo(51.4990, -0.1201);
        assertEquals(Boolean.FALSE, read("users/childs/kid1/location/outOfFence"));
        titled("\ud83d\udfe2 Safe Zone: Arrived");
    }

    // ── Tamper and security alerts ───────────────────────────────────

    @Test
    public void tamperAlertIsWrittenOncePerCooldownAndReachesTheParent() {
        parentService();
        signIn("kid1", "sam@kids.test");
        assertTrue(TamperAlerts.raiseTamperAlert(app, "parent_logout", "Someone tried to log out of the app"));
        TestWorld.idle();
        assertFalse(TamperAlerts.raiseTamperAlert(app, "parent_logout", "again"));
        assertTrue(TamperAlerts.raiseTamperAlert(app, "vpn_revoked", "Safe browsing was switched off"));
        TestWorld.idleFor(16000L);

        Map<?, ?> alerts = (Map<?, ?>) read("users/childs/kid1/securityAlerts");
        assertEquals(2, alerts.size());
        assertEquals("vpn_revoked", read("users/childs/kid1/tamperStatus/lastTamperType"));
        assertTrue(TamperAlerts.tamperAlertsInFlight.isEmpty());
        List<String> texts = securityNotifications();
        assertEquals(2, texts.size());
        assertTrue(texts.contains("Sam's phone: Someone tried to log out of the app"));
        // Alerts written before the parent's service started are not announced again.
        notifications.cancelAll();
        Robolectric.buildService(ParentNotificationService.class).create().startCommand(0, 2);
        TestWorld.idle();
        assertTrue(securityNotifications().isEmpty());
    }

    private List<String> securityNotifications() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if ("\u26a0\ufe0f Security alert".equals(String.valueOf(shadowOf(n).getContentTitle()))) {
                texts.add(shadowOf(n).getContentText().toString());
            }
        }
        return texts;
    }

    // ── Unsafe searches ──────────────────────────────────────────────

    @Test
    public void unsafeSearchBecomesOneAlertPerHourPerKind() throws Exception {
        signIn("kid1", "sam@kids.test");
        LocalAIManager ai = LocalAIManager.getInstance(app);
        ai.logSearchToTimeline("Safe YouTube", "nude pics");
        ai.logSearchToTimeline("Safe YouTube", "xxx videos");
        ai.logSearchToTimeline("Safe YouTube", "how to die");
        ai.logSearchToTimeline("Safe YouTube", "funny cats");
        await(() -> read("users/childs/kid1/searchTimeline") != null
                && ((Map<?, ?>) read("users/childs/kid1/searchTimeline")).size() == 4
                && read("users/childs/kid1/securityAlerts") != null
                && ((Map<?, ?>) read("users/childs/kid1/securityAlerts")).size() == 2);
        List<String> kinds = new ArrayList<>();
        for (Object alert : ((Map<?, ?>) read("users/childs/kid1/securityAlerts")).values()) {
            assertEquals("risky_search", ((Map<?, ?>) alert).get("type"));
            kinds.add((String) ((Map<?, ?>) alert).get("category"));
        }
        java.util.Collections.sort(kinds);
        assertEquals(java.util.Arrays.asList("adult", "self_harm"), kinds);
    }
}
