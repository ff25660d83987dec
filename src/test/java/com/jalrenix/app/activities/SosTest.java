package com.jalrenix.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.AccountStore;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.services.ParentNotificationService;
import com.jalrenix.app.utils.ParentalControlUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * SOS between the phones: the child's panic button writes the alert with
 * its position, and the parent's service, home screen and alarm screen take it from there.
 */
@RunWith(RobolectricTestRunner.class)
public class SosTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        TestWorld.reset();
        ChildSignedInActivity.pollingActive = false;
        ChildSignedInActivity.offlineFlag = false;
        ChildSignedInActivity.lastSosCheckMillis = 0L;
        Map<String, Object> child = new HashMap<>();
        child.put("name", "Sam");
        child.put("email", "sam@kids.test");
        child.put("parentEmail", "mum@kids.test");
        child.put("parentUid", "mum1");
        FirebaseDatabase.getInstance().getReference("users/childs/kid1").setValue(child);
        Map<String, Object> parent = new HashMap<>();
        parent.put("name", "Mum");
        parent.put("email", "mum@kids.test");
        FirebaseDatabase.getInstance().getReference("users/parents/mum1").setValue(parent);
        TestWorld.idle();
    }

    @After
    public void tearDown() {
        ChildSignedInActivity.pollingActive = false;
    }

    private static void signIn(String uid, String email) {
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithCustomToken(AccountStore.mintCustomToken(uid, email));
        TestWorld.idle();
    }

    /** The paired child's home screen, on a phone whose last GPS fix and battery level are known. */
    private ChildSignedInActivity childHome() {
        signIn("kid1", "sam@kids.test");
        ParentalControlUtils.putKidSafeBoolean(app, "com.jalrenix.app.utils.CHILD_FIRST_LAUNCH", false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5007);
        fix.setLongitude(-0.1246);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        ChildSignedInActivity home = Robolectric.buildActivity(ChildSignedInActivity.class).setup().get();
        TestWorld.idle();
        return home;
    }

    private static Map<?, ?> onlyAlert() {
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference("users/childs/kid1/sosAlerts")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override public void onDataChange(DataSnapshot snapshot) { out[0] = snapshot.getValue(); }
                    @Override public void onCancelled(DatabaseError error) { }
                });
        TestWorld.idle();
        Map<?, ?> alerts = (Map<?, ?>) out[0];
        assertNotNull("no SOS written", alerts);
        assertEquals(1, alerts.size());
        return (Map<?, ?>) alerts.values().iterator().next();
    }

    private static String status(ChildSignedInActivity home) {
        return ((TextView) home.findViewById(R.id.txtSosStatus)).getText().toString();
    }

    @Test
    public void sosIsWrittenWithThePositionAndAcknowledged() {
        ChildSignedInActivity home = childHome();
        home.findViewById(R.id.btnSos).performClick();
        // Tapped again before the server answered: the alert in flight is not sent twice.
        home.findViewById(R.id.btnSos).performClick();
        assertTrue(status(home).startsWith("\ud83d\udea8 Your alert was just sent"));
        TestWorld.idle();

        Map<?, ?> alert = onlyAlert();
        assertEquals("Sam", alert.get("childName"));
        assertEquals("sam@kids.test", alert.get("childEmail"));
        assertEquals(51.5007, ((Number) alert.get("latitude")).doubleValue(), 1e-9);
        assertEquals(-0.1246, ((Number) alert.get("longitude")).doubleValue(), 1e-9);
        assertEquals(42, ((Number) alert.get("battery")).intValue());
        assertEquals(Boolean.FALSE, alert.get("handled"));
        assertEquals("\u2705 Alert sent! Your parent has been notified.", status(home));
        assertFalse(ChildSignedInActivity.pollingActive);
        assertTrue(home.findViewById(R.id.btnSos).isEnabled());

        // Within five seconds of the last SOS a tap only says so.
        home.findViewById(R.id.btnSos).performClick();
        assertEquals("Alert already sent! You can send again in a few seconds.", status(home));
        TestWorld.idleFor(8000);
        assertEquals("You can send another alert if needed.", status(home));
        onlyAlert();
    }

    @Test
    public void withoutInternetTheEmergencyContactsShowAtOnce() {
        ChildSignedInActivity home = childHome();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.findViewById(R.id.btnSos).performClick();

        assertTrue(ChildSignedInActivity.offlineFlag);
        assertTrue(status(home).startsWith("\ud83d\udcf5 No internet"));
        assertEquals(View.VISIBLE, home.sosFallbackLayout.getVisibility());
        assertEquals("\ud83c\udd98  Emergency call", ((TextView) home.sosFallbackLayout.getChildAt(0)).getText().toString());
        home.sosFallbackLayout.getChildAt(0).performClick();
        assertEquals("tel:112", shadowOf(home).getNextStartedActivity().getData().toString());
    }

    @Test
    public void sosReachesTheParentsAlarmWhichOpensTheChildsLocation() {
        // The parent's phone: its notification service watches the children.
        signIn("mum1", "mum@kids.test");
        ParentNotificationService service = Robolectric.buildService(ParentNotificationService.class).create().get();
        service.onStartCommand(new Intent(app, ParentNotificationService.class), 0, 1);
        TestWorld.idle();

        ChildSignedInActivity home = childHome();
        home.findViewById(R.id.btnSos).performClick();
        TestWorld.idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alarm = null;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.fullScreenIntent != null) alarm = n;
        }
        assertNotNull("no SOS alarm notification", alarm);
        assertEquals("\ud83d\udea8 SOS Alert from Sam!", shadowOf(alarm).getContentTitle().toString());
        Intent alarmIntent = shadowOf(alarm.fullScreenIntent).getSavedIntent();
        SosAlarmActivity screen = Robolectric.buildActivity(SosAlarmActivity.class, alarmIntent).setup().get();
        assertEquals("Sam", ((TextView) screen.findViewById(R.id.txtAlarmChildName)).getText().toString());
        assertEquals("51.50070, -0.12460", ((TextView) screen.findViewById(R.id.txtAlarmLocation)).getText().toString());

        screen.findViewById(R.id.btnAlarmOpenMap).performClick();
        assertEquals("https://www.google.com/maps?q=51.5007,-0.1246",
                shadowOf(screen).getNextStartedActivity().getData().toString());
        screen.findViewById(R.id.btnAlarmRealtime).performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChildDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("sam@kids.test", details.getStringExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA"));
        assertEquals("location", details.getStringExtra("STARTING_TAB"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void parentHomeShowsTheChildsSosOnceAndMarksItHandled() {
        ChildSignedInActivity home = childHome();
        home.findViewById(R.id.btnSos).performClick();
        TestWorld.idle();

        signIn("mum1", "mum@kids.test");
        Robolectric.buildActivity(ParentSignedInActivity.class).setup();
        TestWorld.idle();

        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("\ud83c\udd98 SOS Alert from Sam!", title.getText().toString());
        assertTrue(message.getText().toString().contains("51.50070, -0.12460"));
        assertEquals(Boolean.TRUE, onlyAlert().get("handled"));
    }
}
