package app.monitor;

import static com.google.android.gms.maps.MapProbe.*;
import static com.jalrenix.app.activities.DashboardFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.model.LatLng;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.activities.ChildDetailsActivity;
import com.jalrenix.app.activities.DashboardFixture;
import com.jalrenix.app.kids.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The child's position and its history on the map, the parent's own, place search and controls. */
@RunWith(RobolectricTestRunner.class)
public class LocationFragmentTest {

    static final double LAT = 40.7580;
    static final double LNG = -73.9855;

    @Test
    public void theFirstPermissionGrantLoadsTheChildOnTheMap() {
        childReportedAt(System.currentTimeMillis());

        ChildDetailsActivity activity = openCard(R.id.cardLocation);
        LocationFragment fragment = shown(activity);
        assertNotNull(fragment.googleMap);
        assertTrue(markers(fragment.googleMap).isEmpty());

        answerLocationPermission(activity, true);

        assertEquals(new LatLng(LAT, LNG), position(marker(fragment.googleMap, "Sam")));
        assertEquals(new LatLng(LAT, LNG), camera(fragment).target);
        assertEquals(15f, camera(fragment).zoom, 0f);
        assertEquals("Online • Live Location", fragment.lastSeenText.getText().toString());
        assertEquals(View.GONE, fragment.loadingView.getVisibility());

        // The pin's info window opens the position in a maps app.
        fragment.mapView.getChildAt(fragment.mapView.getChildCount() - 1).performClick();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.google.com/maps?q=" + LAT + "," + LNG, maps.getDataString());
    }

    @Test
    public void theSosAlarmsLocationTabAsksTooAndARefusalLeavesTheMapEmpty() {
        childReportedAt(System.currentTimeMillis());
        Intent intent = DashboardFixture.cardIntent().putExtra("STARTING_TAB", "location");
        ChildDetailsActivity activity = Robolectric.buildActivity(ChildDetailsActivity.class, intent).setup().get();
        TestWorld.idle();
        LocationFragment fragment = shown(activity);

        answerLocationPermission(activity, false);

        assertEquals("Real-Time Location", activity.fragmentTitleText.getText().toString());
        assertTrue(markers(fragment.googleMap).isEmpty());
    }

    @Test
    public void approximateLocationAloneIsEnoughToLoadTheChild() {
        childReportedAt(System.currentTimeMillis());
        ChildDetailsActivity activity = openCard(R.id.cardLocation);
        LocationFragment fragment = shown(activity);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Manifest.permission.ACCESS_COARSE_LOCATION.equals(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        shadowOf((Application) ApplicationProvider.getApplicationContext())
                .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        TestWorld.idle();

        assertEquals(new LatLng(LAT, LNG), position(marker(fragment.googleMap, "Sam")));
    }

    @Test
    public void newReportsMoveThePinAndALeftFenceIsAnnounced() {
        childReportedAt(System.currentTimeMillis() - 3 * 3600_000L);
        LocationFragment fragment = grantedLocation();
        assertEquals("Last seen 3 hours ago", fragment.lastSeenText.getText().toString());

        fragment.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomIn());
        writeLocation(LAT + 0.01, LNG, System.currentTimeMillis(), true, true);
        TestWorld.idle();

        assertEquals(1, markers(fragment.googleMap).size());
        assertEquals(new LatLng(LAT + 0.01, LNG), position(marker(fragment.googleMap, "Sam")));
        assertEquals(16f, camera(fragment).zoom, 0f);
        assertEquals("⚠️ Sam left the Safe Zone!", fragment.lastSeenText.getText().toString());
    }

    @Test
    public void mapControlsZoomAndFindTheChildAndTheParent() {
        childReportedAt(System.currentTimeMillis());
        LocationFragment fragment = grantedLocation();
        View root = fragment.getView();

        root.findViewById(R.id.fabZoomIn).performClick();
        assertEquals(16f, camera(fragment).zoom, 0f);
        root.findViewById(R.id.fabZoomOut).performClick();
        root.findViewById(R.id.fabZoomOut).performClick();
        assertEquals(14f, camera(fragment).zoom, 0f);

        root.findViewById(R.id.fabFindParent).performClick();
        assertEquals("Waiting for your GPS location...", ShadowToast.getTextOfLatestToast());
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7000);
        fix.setLongitude(-74.0000);
        shadowOf(fragment.requireContext().getSystemService(LocationManager.class)).simulateLocation(fix);
        TestWorld.idle();
        root.findViewById(R.id.fabFindParent).performClick();
        assertEquals(new LatLng(40.7000, -74.0000), camera(fragment).target);
        assertEquals(18f, camera(fragment).zoom, 0f);

        root.findViewById(R.id.fabFindChild).performClick();
        assertEquals(new LatLng(LAT, LNG), camera(fragment).target);
    }

    @Test
    public void aDaysHistoryIsDrawnAsAPath() {
        childReportedAt(System.currentTimeMillis());
        long now = System.currentTimeMillis();
        history(LAT, LNG, now - 3000L);
        history(LAT + 0.0003, LNG, now - 2000L);   // about 33 m on: dropped
        history(LAT + 0.0020, LNG, now - 1000L);   // about 220 m on: kept
        history(LAT + 0.05, LNG, now - 2 * 86_400_000L);  // another day
        LocationFragment fragment = grantedLocation();

        fragment.getView().findViewById(R.id.fabHistory).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout days = dialog.findViewById(R.id.layoutHistoryDays);
        assertEquals(7, days.getChildCount());
        days.getChildAt(0).performClick();
        TestWorld.idle();

        assertEquals(1, polylines(fragment.googleMap).size());
        assertEquals(2, points(polylines(fragment.googleMap).get(0)).size());
        assertEquals(new LatLng(LAT, LNG), position(marker(fragment.googleMap, "Today • start")));
        assertEquals(new LatLng(LAT + 0.0020, LNG), position(marker(fragment.googleMap, "Today • last seen")));
        assertEquals("Today: 2 places", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = PlacesShadow.class)
    public void aSearchedPlaceIsMarkedOnTheMap() throws Exception {
        childReportedAt(System.currentTimeMillis());
        Address park = new Address(Locale.US);
        park.setLatitude(40.7829);
        park.setLongitude(-73.9654);
        park.setAddressLine(0, "Central Park, New York");
        PlacesShadow.places.put("central park", park);
        LocationFragment fragment = grantedLocation();

        fragment.searchView.setText("Central Park");
        fragment.searchView.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> marker(fragment.googleMap, "Central Park, New York") != null);

        assertEquals(new LatLng(40.7829, -73.9654), position(marker(fragment.googleMap, "Central Park, New York")));
        assertEquals(18f, camera(fragment).zoom, 0f);

        fragment.searchView.setText("Atlantis");
        fragment.searchView.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> "Location not found".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---------------------------------------------------------------------------------------

    /** A parent with a child whose device reported its position (LAT, LNG) at the given time. */
    static void childReportedAt(long at) {
        parentWithChild(true, System.currentTimeMillis());
        writeLocation(LAT, LNG, at, false, false);
    }

    /** Opens the location card and answers the permission dialog with a grant. */
    static LocationFragment grantedLocation() {
        ChildDetailsActivity activity = openCard(R.id.cardLocation);
        answerLocationPermission(activity, true);
        return shown(activity);
    }

    /** The user's answer to the location permission dialog, as the system returns it. */
    static void answerLocationPermission(ChildDetailsActivity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission was asked for", request);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            Application app = ApplicationProvider.getApplicationContext();
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        TestWorld.idle();
    }

    /** users/childs/<uid>/location as the child's device reports it. */
    static void writeLocation(double lat, double lng, long at, boolean fenceOn, boolean outside) {
        Map<String, Object> location = new HashMap<>();
        location.put("latitude", lat);
        location.put("longitude", lng);
        location.put("updatedAt", at);
        location.put("geoFence", fenceOn);
        location.put("outOfFence", outside);
        child().child("location").updateChildren(location);
        TestWorld.idle();
    }

    private static void history(double lat, double lng, long at) {
        Map<String, Object> point = new HashMap<>();
        point.put("latitude", lat);
        point.put("longitude", lng);
        point.put("timestamp", at);
        child().child("locationHistory").push().setValue(point);
    }

    private static com.google.android.gms.maps.model.CameraPosition camera(LocationFragment fragment) {
        return fragment.googleMap.getCameraPosition();
    }

    /** Runs the main looper until the search thread's answer is on screen. */
    private static void await(java.util.function.BooleanSupplier shown) throws InterruptedException {
        for (int i = 0; i < 300 && !shown.getAsBoolean(); i++) {
            Thread.sleep(10);
            TestWorld.idle();
        }
        assertTrue(shown.getAsBoolean());
    }
}
