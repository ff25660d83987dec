package app.monitor;

import static app.monitor.LocationFragmentTest.LAT;
import static app.monitor.LocationFragmentTest.LNG;
import static app.monitor.LocationFragmentTest.grantedLocation;
import static app.monitor.LocationFragmentTest.childReportedAt;
import static com.google.android.gms.maps.MapProbe.*;
import static com.jalrenix.app.activities.DashboardFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import androidx.test.core.app.ApplicationProvider;

import com.jalrenix.app.TestWorld;
import com.jalrenix.app.activities.ChildDetailsActivity;
import com.jalrenix.app.activities.DashboardFixture;
import com.jalrenix.app.activities.ParentSignedInActivity;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.Location;
import com.jalrenix.app.models.SafeZone;
import com.jalrenix.app.services.GeoFencingForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.dialogs.SafeZonesSheet;
import app.ui.adapters.SafeZoneViewHolder;

/**
 * Safe zones drawn on the map, listed with the child's state, activated and
 * deleted; an activated zone is watched and its alert opens the child's location.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeZonesTest {

    @Test
    public void aZoneIsSavedWhereTheUserPlacedThePreviewAndBecomesTheActiveFence() {
        childReportedAt(System.currentTimeMillis());
        LocationFragment fragment = grantedLocation();

        fragment.getView().findViewById(R.id.fabGeoFence).performClick();
        assertEquals(View.VISIBLE, fragment.geofenceCard.getVisibility());
        assertEquals(View.GONE, fragment.geofenceFab.getVisibility());
        assertEquals(fragment.radiusSeekBar.getProgress() + 100.0, radius(fragment.previewCircle), 0.0);
        // The user pans the map and widens the circle.
        LatLng school = new LatLng(LAT + 0.004, LNG - 0.002);
        fragment.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(school, 15f));
        fragment.radiusSeekBar.setProgress(150);
        assertEquals(school, fragment.previewCircle.getCenter());
        assertEquals(250.0, radius(fragment.previewCircle), 0.0);
        assertEquals("Radius: 250m", fragment.radiusLabel.getText().toString());

        fragment.saveGeofenceButton.performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("  School ");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWorld.idle();

        SafeZone saved = onlyZone();
        assertEquals("School", saved.getName());
        assertEquals(school.latitude, saved.getLatitude(), 1e-9);
        assertEquals(school.longitude, saved.getLongitude(), 1e-9);
        assertEquals(250.0, saved.getRadius(), 0.0);
        assertEquals(View.GONE, fragment.geofenceCard.getVisibility());
        assertNull(fragment.previewCircle);
        // Saved as the child's active fence, which the live listener draws.
        Location location = read(child().child("location"), Location.class);
        assertTrue(location.isGeoFence());
        assertEquals(school.latitude, location.getFenceCenterLatitude(), 1e-9);
        Circle fence = circles(fragment.googleMap).get(0);
        assertEquals(1, circles(fragment.googleMap).size());
        assertEquals(school, fence.getCenter());
        assertEquals(250.0, radius(fence), 0.0);
    }

    @Test
    public void savedZonesAreListedWithTheChildsStateAndCanBeActivatedOrDeleted() {
        childReportedAt(System.currentTimeMillis());
        String home = zone("Home", LAT, LNG, 150);
        String park = zone("Park", LAT + 0.01, LNG, 300);
        child().child("safeZoneStatus").child(home).child("isInside").setValue(true);
        child().child("safeZoneStatus").child(park).child("isInside").setValue(false);
        LocationFragment fragment = grantedLocation();

        SafeZonesSheet sheet = openSheet(fragment);
        assertEquals("● Inside Safe Zone", row(sheet, "Home").txtZoneStatus.getText().toString());
        assertEquals("● Outside Safe Zone", row(sheet, "Park").txtZoneStatus.getText().toString());
        assertEquals("Radius: 300m", row(sheet, "Park").txtZoneRadius.getText().toString());

        row(sheet, "Park").itemView.performClick();
        TestWorld.idle();
        assertFalse(sheet.isAdded());
        assertEquals(new LatLng(LAT + 0.01, LNG), fragment.googleMap.getCameraPosition().target);
        Location location = read(child().child("location"), Location.class);
        assertTrue(location.isGeoFence());
        assertEquals(300.0, location.getFenceDiameter(), 0.0);
        assertEquals(300.0, radius(circles(fragment.googleMap).get(0)), 0.0);

        sheet = openSheet(fragment);
        row(sheet, "Home").actionButton.performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWorld.idle();

        assertNull(read(child().child("safeZones").child(home), Object.class));
        assertNull(read(child().child("safeZoneStatus").child(home), Object.class));
        assertEquals("Home deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sheet.zones.size());
    }

    /**
     * The zone the parent activates is watched on the parent's phone; the child's
     * leaving it raises the alert, whose tap opens that child's location.
     */
    @Test
    public void anActivatedZoneIsWatchedAndItsAlertOpensTheChildsLocation() {
        childReportedAt(System.currentTimeMillis());
        zone("Park", LAT + 0.01, LNG, 300);
        LocationFragment fragment = grantedLocation();
        SafeZonesSheet sheet = openSheet(fragment);
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).clearStartedServices();
        row(sheet, "Park").itemView.performClick();
        TestWorld.idle();
        Intent watch = shadowOf(app).getNextStartedService();
        assertEquals(GeoFencingForegroundService.class.getName(), watch.getComponent().getClassName());
        Robolectric.buildService(GeoFencingForegroundService.class, watch).create().startCommand(0, 1);
        TestWorld.idle();

        // The child's phone reports it has left the fence (SafeZoneTracker).
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(9001));
        child().child("location").child("outOfFence").setValue(true);
        TestWorld.idle();
        Notification alert = shadowOf(nm).getNotification(9001);
        assertEquals("Sam has left the Safe Zone! Tap to see their live location.", shadowOf(alert).getContentText().toString());

        // The tap opens the parent's home, which opens the child's location as the SOS dialog does.
        ParentSignedInActivity home = Robolectric.buildActivity(ParentSignedInActivity.class,
                shadowOf(alert.contentIntent).getSavedIntent()).setup().get();
        Intent details;
        do {
            details = shadowOf(home).getNextStartedActivity();
        } while (!ChildDetailsActivity.class.getName().equals(details.getComponent().getClassName()));
        ChildDetailsActivity screen = Robolectric.buildActivity(ChildDetailsActivity.class, details).setup().get();
        TestWorld.idle();
        LocationFragment shown = shown(screen);
        assertEquals(CHILD_EMAIL, shown.childEmail);
        assertEquals("Sam", shown.childName);
    }

    private static SafeZonesSheet openSheet(LocationFragment fragment) {
        fragment.getView().findViewById(R.id.fabSavedZones).performClick();
        TestWorld.idle();
        return (SafeZonesSheet) fragment.getChildFragmentManager().findFragmentByTag("SavedZonesBottomSheet");
    }

    private static SafeZoneViewHolder row(SafeZonesSheet sheet, String name) {
        for (SafeZoneViewHolder holder : DashboardFixture.<SafeZoneViewHolder>rows(sheet.safeZonesList)) {
            if (name.contentEquals(holder.txtZoneName.getText())) return holder;
        }
        throw new AssertionError("no zone row " + name);
    }

    /** A zone as SafeZoneListener pushes it (the record carries its own key). */
    private static String zone(String name, double lat, double lng, double radius) {
        com.google.firebase.database.DatabaseReference ref = child().child("safeZones").push();
        ref.setValue(new SafeZone(ref.getKey(), name, lat, lng, radius));
        return ref.getKey();
    }

    /** The one stored zone, read as the child's device reads the safeZones node. */
    private static SafeZone onlyZone() {
        @SuppressWarnings("unchecked")
        Map<String, Object> zones = read(child().child("safeZones"), Map.class);
        assertEquals(1, zones.size());
        String id = zones.keySet().iterator().next();
        SafeZone zone = read(child().child("safeZones").child(id), SafeZone.class);
        assertEquals(id, zone.getId());
        return zone;
    }
}
