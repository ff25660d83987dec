/*
 * Shows where a monitored child was last reported on an embedded map, with a card saying how long
 * ago that was. Once location permission is held, it reads the child's email and name from the
 * host activity's intent, starts this device's own location updates and opens a realtime Firebase
 * query on users/childs filtered by that email. updateChildLocation and updateLastSeen are static,
 * take the fragment as an argument and draw into its map and views. Every lifecycle call is
 * forwarded to the MapView, which needs them to render. childQuery and childListener are replaced
 * as a pair, so at most one realtime listener stays attached, and resetGeofenceSetup returns the
 * screen from geofence setup to normal browsing.
 */
package app.monitor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PlaceSearchEditorActionListener;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import app.guard.CallbackHub;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.Location;
import app.ui.adapters.StringSuggestionAdapter;
import listeners.LocationPermissionListener;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

/**
 * getMapAsync(this) in onViewCreated delivers the map to onMapReady; onRequestCanceled and
 * openLocationSettings come from LocationPermissionListener and ignore their request code.
 */
public class LocationFragment extends Fragment implements OnMapReadyCallback, LocationPermissionListener {

    /**
     * Index of the first entry in grantResults, the only entry onRequestPermissionsResult looks
     * at.
     */
    public static final int ZERO = 0;

    // --- Map & location state ---
    public MapView mapView;
    /**
     * Null until onMapReady runs; until then updateChildLocation only stores the location and
     * draws nothing, and resetGeofenceSetup skips clearing the camera listener.
     */
    public GoogleMap googleMap;
    /**
     * Points at the users node; onResume, onPause and subscribeChildLocation all query its childs
     * child by email.
     */
    public DatabaseReference usersRef;
    /**
     * Latest location handed to updateChildLocation, stored before the map check so a fix that
     * arrives before the map is ready is still kept.
     */
    public Location childLocation;
    /**
     * Set to false after the first moveCamera and this class never sets it back, so later fixes
     * leave the user's pan and zoom alone.
     */
    public boolean needsCameraCenter = true; // center camera only on first location fix
    public Marker zoneMarker;

    // --- Geofence state ---
    public Circle geofenceCircle;      // child's saved fence on the map
    /**
     * resetGeofenceSetup removes it from the map and nulls it.
     */
    public Circle previewCircle;       // preview shown during geofence setup
    /**
     * Stays null until readChildExtras runs on a permission-granted path; onResume and onPause
     * skip their queries while it is null or empty, and onMapReady only subscribes once it is set.
     */
    public String childEmail;
    public String childName;
    public View loadingView;
    /**
     * childQuery and childListener describe the single realtime subscription:
     * subscribeChildLocation detaches the old pair before creating a new one, and onDestroyView
     * detaches the current one.
     */
    public ChildStatusListener childListener;
    public Query childQuery;
    /**
     * While true, updateLastSeen returns without touching the last-seen card.
     */
    public boolean geofenceSetupActive = false;
    public Marker childMarker;         // child location pin on the map

    // --- Last-seen card and geofence setup views ---
    public CardView lastSeenCard, geofenceCard;
    /**
     * updateLastSeen does nothing while either of these or lastSeenDot is still null, so it has no
     * effect before onViewCreated.
     */
    public TextView lastSeenText, radiusLabel;
    public View lastSeenDot;
    public SeekBar radiusSeekBar;
    public boolean exitWarningShown = false;
    public Button saveGeofenceButton, cancelGeofenceButton;
    /**
     * Both are shown again by resetGeofenceSetup; geofenceFab's click goes to MapClickListener
     * with code 0 and savedZonesFab's with code 1.
     */
    public FloatingActionButton geofenceFab, savedZonesFab;

    /**
     * resetGeofenceSetup clears both flags, so after a reset the saved fence stays hidden until
     * geofenceEnabled is set true again and the next location update arrives.
     */
    public boolean fenceDrawn = false;    // while true, the saved fence circle is not drawn
    public boolean geofenceEnabled = false; // when true, the saved fence circle is drawn
    public final ArrayList pendingZones = new ArrayList<>();
    public final ArrayList savedZoneList = new ArrayList<>();
    public final ArrayList parsedZones = new ArrayList<>();

    public Location pendingLocation;
    private LocationUpdateListener locationListener;
    /**
     * searchLocation uses its window token to hide the keyboard.
     */
    public AutoCompleteTextView searchView;

    /**
     * Both are captured in onViewCreated and read by the static helpers through the fragment;
     * searchLocation returns early while activity is null.
     */
    public Context context;
    public FragmentActivity activity;

    /**
     * Android recreates fragments through a public no-argument constructor, so all state is set up
     * in the lifecycle methods instead.
     */
    public LocationFragment() { }

    // =========================================================================
    //  Lifecycle
    // =========================================================================

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapView              = view.findViewById(R.id.mapView);
        geofenceCard   = view.findViewById(R.id.cvGeofenceSetup);
        radiusSeekBar  = view.findViewById(R.id.seekRadius);
        radiusLabel    = view.findViewById(R.id.txtRadiusLabel);
        saveGeofenceButton   = view.findViewById(R.id.btnSaveGeofence);
        cancelGeofenceButton = view.findViewById(R.id.btnCancelGeofence);
        geofenceFab    = view.findViewById(R.id.fabGeoFence);
        // The same listener class serves both FABs; the int picks which action runs.
        geofenceFab.setOnClickListener(new MapClickListener(this, 0));
        savedZonesFab  = view.findViewById(R.id.fabSavedZones);
        savedZonesFab.setOnClickListener(new MapClickListener(this, 1));

        // Wire search box
        searchView = view.findViewById(R.id.edtMapSearch);
        // The same adapter instance is also passed to the item-click listener below.
        StringSuggestionAdapter searchSuggestions = new StringSuggestionAdapter(requireContext());
        searchView.setAdapter(searchSuggestions);
        searchView.setOnItemClickListener(new androidx.appcompat.app.PlaceSuggestionClickListener(2, this, searchSuggestions));
        searchView.setOnEditorActionListener(new PlaceSearchEditorActionListener(this, 1));

        // Every Firebase path in this class starts from this reference, so it must be set before
        // any subscription.
        usersRef = FirebaseDatabase.getInstance().getReference("users");
        context  = getContext();
        activity = getActivity();
        ProgressBar progressBar = view.findViewById(R.id.progressbarLocationFragment);

        loadingView         = view.findViewById(R.id.layoutLoadingState);
        loadingView.setVisibility(View.VISIBLE);
        lastSeenCard        = view.findViewById(R.id.cardLastSeen);
        lastSeenText        = view.findViewById(R.id.txtLastSeen);
        lastSeenDot         = view.findViewById(R.id.dotLastSeen);

        ((FrameLayout) view.findViewById(R.id.layoutLocation)).setVisibility(View.VISIBLE);

        // MapView must receive onCreate with the saved state before getMapAsync; the other
        // lifecycle overrides forward the remaining calls.
        mapView.onCreate(savedInstanceState);
        // onMapReady may run before or after the permission result, so both paths call
        // subscribeChildLocation; the teardown inside it keeps a second call from adding a
        // duplicate listener.
        mapView.getMapAsync(this);

        // Check permission once at view creation.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Either fine or coarse permission is enough for this branch. readChildExtras must run
            // first because subscribeChildLocation builds its query from childEmail.
            readChildExtras();
            startLocationUpdates();
            subscribeChildLocation();
        } else {
            // No permission yet — request it before touching any location API. Asked through
            // the fragment, so the answer comes back to onRequestPermissionsResult below.
            requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    10);
        }
    }

    /** Called from onViewCreated (permission granted) or onRequestPermissionsResult (just granted). */
    public final void readChildExtras() {
        // If the intent carries no extras, childEmail and childName keep their previous values,
        // which are null on first run.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            childEmail = extras.getString("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA");
            childName  = extras.getString("com.jalrenix.app.activities.CHILD_NAME_EXTRA");
        }
    }

    public final void startLocationUpdates() {
        // One listener instance receives updates from both providers.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        LocationUpdateListener listener = new LocationUpdateListener(this);
        locationListener = listener;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A 1 ms minimum interval and a 1 m minimum distance ask for nearly every change, so
            // GPS and network fixes arrive interleaved at the same listener.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1L, 1f, listener);
            }
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1L, 1f, listener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
        // Resuming runs a one-shot read of the child's record with code 2, and pausing does the
        // same with code 0; these reads are not stored in childQuery, and Firebase detaches a
        // single-value listener after its one callback.
        if (childEmail != null && !childEmail.isEmpty()) {
            usersRef.child("childs").orderByChild("email").equalTo(childEmail)
                    .addListenerForSingleValueEvent(new ChildStatusListener(this, 2));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) mapView.onPause();
        if (childEmail != null && !childEmail.isEmpty()) {
            usersRef.child("childs").orderByChild("email").equalTo(childEmail)
                    .addListenerForSingleValueEvent(new ChildStatusListener(this, 0));
        }
    }

    @Override public void onStart()       { super.onStart();       if (mapView != null) mapView.onStart(); }
    @Override public void onStop()        { super.onStop();        if (mapView != null) mapView.onStop(); }
    @Override public void onLowMemory()   { super.onLowMemory();   if (mapView != null) mapView.onLowMemory(); }
    @Override public void onDestroy()     { super.onDestroy();     if (mapView != null) mapView.onDestroy(); }
    /**
     * Forwards saved state to the MapView so its onCreate can restore it.
     */
    @Override public void onSaveInstanceState(@NonNull Bundle outState) { if (mapView != null) mapView.onSaveInstanceState(outState); }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching here stops the realtime listener from firing after the views it updates are
        // gone; the one-shot reads from onResume and onPause need no removal.
        if (childQuery != null && childListener != null) {
            childQuery.removeEventListener(childListener);
        }
        if (locationListener != null && getActivity() != null) {
            ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
            locationListener = null;
        }
    }

    // =========================================================================
    //  Map ready callback
    // =========================================================================

    @Override
    public void onMapReady(GoogleMap map) {
        // Stored first because updateChildLocation and the control listeners read the map from
        // this field.
        googleMap = map;

        // The my-location layer is enabled only when fine permission is already held;
        // onRequestPermissionsResult turns it on if the grant comes after the map.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Custom info window adapter
        googleMap.setInfoWindowAdapter(new MarkerInfoAdapter(this));

        // getView returns null if the view was destroyed before the map arrived, and then the
        // control buttons stay unwired.
        View root = getView();
        if (root != null) {
            // One listener class serves all five buttons; codes 2 through 6 select the action.
            root.findViewById(R.id.fabZoomIn).setOnClickListener(new MapControlClickListener(this, 2));
            root.findViewById(R.id.fabZoomOut).setOnClickListener(new MapControlClickListener(this, 3));
            root.findViewById(R.id.fabFindParent).setOnClickListener(new MapControlClickListener(this, 4));
            root.findViewById(R.id.fabFindChild).setOnClickListener(new MapControlClickListener(this, 5));
            root.findViewById(R.id.fabHistory).setOnClickListener(new MapControlClickListener(this, 6));
        }

        // Start the child location subscription now that the map is ready to receive it.
        if (childEmail != null) {
            // childEmail is still null when permission was missing at view creation, so the
            // subscription then starts from onRequestPermissionsResult instead.
            subscribeChildLocation();
        }
    }

    // =========================================================================
    //  Firebase — subscribe to child location updates
    // =========================================================================

    /**
     * Tears down any existing listener, then creates a new real-time subscription
     * to this child's node in Firebase.
     */
    public final void subscribeChildLocation() {
        // Removing the old listener first keeps a single realtime subscription, since this runs
        // from onViewCreated, onMapReady, the permission result and resetGeofenceSetup.
        if (childQuery != null && childListener != null) {
            childQuery.removeEventListener(childListener);
        }
        // The query covers every child record whose email field equals childEmail.
        childQuery    = usersRef.child("childs").orderByChild("email").equalTo(childEmail);
        // Code 1 is used only for this long-lived listener; the one-shot reads use 0 and 2.
        childListener = new ChildStatusListener(this, 1);
        childQuery.addValueEventListener(childListener);
    }

    /**
     * Moves the child marker, draws the geofence circle if enabled and not being
     * drawn, and centres the camera on first fix.
     */
    public static void updateChildLocation(LocationFragment fragment, Location location) {
        fragment.childLocation = location;
        // Returning here leaves the marker, camera and circle to a later update once the map
        // exists.
        if (fragment.googleMap == null) return;

        LatLng childLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        // Replace the pin with the updated position
        if (fragment.childMarker != null) fragment.childMarker.remove();
        // The pin is rasterised to a 160 by 186 pixel bitmap because markers take a
        // BitmapDescriptor; bounds equal to the full bitmap make the drawable fill it exactly. The
        // old marker is removed just before, so each update leaves one pin.
        Drawable pinDrawable = ContextCompat.getDrawable(fragment.context, R.drawable.ic_child_location_pin);
        pinDrawable.setBounds(0, 0, 160, 186);
        Bitmap pinBitmap = Bitmap.createBitmap(160, 186, Bitmap.Config.ARGB_8888);
        pinDrawable.draw(new Canvas(pinBitmap));
        MarkerOptions childMarkerOptions = new MarkerOptions()
                .position(childLatLng)
                .title(fragment.childName)
                .snippet("Open in Google Maps →")
                .icon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
        // addMarker can return null, which is why the info-window call after it is guarded.
        fragment.childMarker = fragment.googleMap.addMarker(childMarkerOptions);
        // Show the info window right away
        if (fragment.childMarker != null) fragment.childMarker.showInfoWindow();
        // The click listener is replaced on every update so it holds the newest location rather
        // than the first one.
        fragment.googleMap.setOnInfoWindowClickListener(new CallbackHub(6, fragment, location));

        // Centre camera on the very first fix only
        if (fragment.needsCameraCenter) {
            // Zoom 15 frames the few streets around the child.
            fragment.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(childLatLng, 15f));
            fragment.needsCameraCenter = false;
        }

        // Remove old circle and redraw only if enabled, set for the child, and not being drawn
        if (fragment.geofenceCircle != null) {
            // The old circle is removed on every update even when it is not redrawn, so clearing
            // geofenceEnabled or setting fenceDrawn hides it at the next fix.
            fragment.geofenceCircle.remove();
        }
        // All three must hold; for example a record whose isGeoFence() is false draws nothing even
        // while geofenceEnabled is true.
        if (fragment.geofenceEnabled && location.isGeoFence() && !fragment.fenceDrawn) {
            LatLng fenceCenter = new LatLng(location.getFenceCenterLatitude(), location.getFenceCenterLongitude());
            // Outline and fill share one hue; the fill alpha of 70 out of 255 keeps the map
            // readable under the fence.
            fragment.geofenceCircle = fragment.googleMap.addCircle(new CircleOptions()
                    .center(fenceCenter)
                    .radius(location.getFenceDiameter())
                    .strokeColor(Color.argb(255, 0, 150, 255))
                    .fillColor(Color.argb(70, 0, 150, 255))
                    .strokeWidth(5f));
        }
    }

    /** Shows how long ago the child's location was last reported. */
    public static void updateLastSeen(LocationFragment fragment, long lastSeenMillis) {
        // If any view is missing or geofence setup is active, the card keeps whatever it last
        // showed.
        View card = fragment.lastSeenCard;
        if (card == null || fragment.lastSeenText == null || fragment.lastSeenDot == null
                || fragment.geofenceSetupActive) return;

        card.setVisibility(View.VISIBLE);
        // Zero or a negative timestamp is treated as no report yet.
        if (lastSeenMillis <= 0L) {
            fragment.lastSeenDot.setBackgroundResource(R.drawable.ic_circle_orange);
            fragment.lastSeenText.setText("Waiting for location...");
            fragment.lastSeenText.setTextColor(Color.parseColor("#B54708"));
            return;
        }

        // Whole minutes, rounded down: a report 290 seconds old gives 4 and shows Online, one 310
        // seconds old gives 5 and shows 5 min ago. A timestamp in the future gives a negative
        // count and also shows Online.
        long minutes = (System.currentTimeMillis() - lastSeenMillis) / 60000L;
        if (minutes < 5L) {
            fragment.lastSeenDot.setBackgroundResource(R.drawable.ic_circle_green);
            fragment.lastSeenText.setText("Online • Live Location");
            fragment.lastSeenText.setTextColor(Color.parseColor("#027A48"));
        } else {
            fragment.lastSeenDot.setBackgroundResource(R.drawable.ic_circle_orange);
            String ago;
            if (minutes < 60L) {
                ago = minutes + " min ago";
            } else if (minutes < 1440L) {
                // Hours round down, so 119 minutes reads 1 hour ago and 120 reads 2 hours ago.
                long hours = minutes / 60L;
                ago = hours + (hours == 1L ? " hour ago" : " hours ago");
            } else {
                // 1440 minutes is one day; 2999 minutes gives 2 days ago.
                long days = minutes / 1440L;
                ago = days + (days == 1L ? " day ago" : " days ago");
            }
            fragment.lastSeenText.setText("Last seen " + ago);
            fragment.lastSeenText.setTextColor(Color.parseColor("#B54708"));
        }
    }

    // =========================================================================
    //  Geofence setup UI
    // =========================================================================

    /**
     * Restores the default browsing state —
     * hides the geofence setup card, shows both FABs and removes the preview circle.
     */
    public final void resetGeofenceSetup() {

        // Hide preview circle from previous session
        fenceDrawn = false;
        // geofenceCard and geofenceFab are used without null checks, so this must only run after
        // onViewCreated.
        geofenceEnabled = false;
        if (previewCircle != null) {
            previewCircle.remove();
            previewCircle = null;
        }

        // Hide the center crosshair used during drawing mode
        View crosshair = getView() != null ? getView().findViewById(R.id.imgCenterCrosshair) : null;
        // Null when the view is gone or the layout has no crosshair.
        if (crosshair != null) crosshair.setVisibility(View.GONE);

        // Remove the camera-move listener
        if (googleMap != null) googleMap.setOnCameraMoveListener(null);

        // Hide the geofence setup card
        geofenceCard.setVisibility(View.GONE);

        // Restore the map controls' bottom margin
        View root = getView();
        if (root != null) {
            // The toolbar row is taken as the grandparent of the zoom-in button; if that is not a
            // LinearLayout the margin stays unchanged. Its layout params are cast to
            // FrameLayout's, so the row must sit inside a FrameLayout.
            View toolbarRow = (View) root.findViewById(R.id.fabZoomIn).getParent().getParent();
            if (toolbarRow instanceof LinearLayout) {
                android.widget.FrameLayout.LayoutParams lp =
                        (android.widget.FrameLayout.LayoutParams) toolbarRow.getLayoutParams();
                // 32 dp converted to pixels with the screen density, for example 84 px at density
                // 2.625.
                lp.bottomMargin = (int) (getResources().getDisplayMetrics().density * 32f);
                toolbarRow.setLayoutParams(lp);
            }
        }

        // Show idle buttons
        geofenceFab.setVisibility(View.VISIBLE);
        if (savedZonesFab != null) savedZonesFab.setVisibility(View.VISIBLE);

        // Re-subscribing attaches a fresh value listener, which Firebase calls with the current
        // data right away, so the child's record is processed again under the now-cleared flags
        // without waiting for the next report.
        subscribeChildLocation();

    }

    // =========================================================================
    //  Child extras & permission result
    // =========================================================================

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 10 is the request code onViewCreated passes when asking for location permission.
        if (requestCode == 10) {
            // A grant of either fine or coarse location is enough; an empty array, as when the
            // request is interrupted, does nothing.
            if (grantResults.length > 0 && (grantResults[ZERO] == PackageManager.PERMISSION_GRANTED
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
                readChildExtras();
                startLocationUpdates();
                subscribeChildLocation();
                // The map may already be ready, and onMapReady could not turn on the my-location
                // layer without permission, so it is done here.
                if (googleMap != null
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }
            }
        }
    }

    // =========================================================================
    //  Search
    // =========================================================================

    /** Hides the keyboard and searches for the given text. */
    public static void searchLocation(LocationFragment fragment, String query) {
        // Null, empty or whitespace-only text such as three spaces is ignored.
        if (query == null || query.trim().isEmpty()) return;

        Activity activity = fragment.activity;
        // activity is set in onViewCreated; before that there is nothing to search from.
        if (activity == null) return;

        // Dismiss keyboard immediately
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // InputMethodManager can be null, in which case hiding is skipped. Each search then starts
        // its own new thread, so repeated searches can run at the same time.
        if (imm != null) imm.hideSoftInputFromWindow(fragment.searchView.getWindowToken(), 0);

        // Run the lookup off the main thread
        new Thread(new androidx.appcompat.app.ScrollHintSearchRestartRunnable(23, fragment, query)).start();
    }

    // =========================================================================
    //  Dialogs & toasts
    // =========================================================================

    @Override
    public void onRequestCanceled(int requestCode) {
        // Shows a short toast whatever the request code.
        Toast.makeText(context, getString(R.string.canceled), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void openLocationSettings(int requestCode) {
        // Opens the system location-source settings page; the request code is not used.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
