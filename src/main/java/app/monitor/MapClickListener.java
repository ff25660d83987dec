/*
 * Handles the two map buttons on the location screen. Type 0 starts Safe Zone setup: it needs both
 * the map and a child location, lifts the zoom controls, hides the action buttons, shows the setup
 * card and draws a preview circle at the camera center with a radius taken from the seek bar. It
 * then installs the listeners for moving, resizing, saving and cancelling. Any other type opens a
 * bottom sheet of saved zones for the current child email.
 */
package app.monitor;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalrenix.app.kids.R;

import app.dialogs.SafeZonesSheet;
import app.handlers.RefreshListener;

public final class MapClickListener implements View.OnClickListener {
    // 0: start Safe Zone setup, otherwise open saved zones sheet
    public final int type;
    public final LocationFragment fragment;

    public MapClickListener(LocationFragment locationFragment, int type) {
        this.type = type;
        this.fragment = locationFragment;
    }

    @Override
    public final void onClick(View view) {
        LocationFragment locationFragment = this.fragment;
        switch (this.type) {
            case 0:
                // Without the map or a known child location, setup cannot start and only a toast
                // is shown.
                if (locationFragment.googleMap == null || locationFragment.childLocation == null) {
                    Toast.makeText(locationFragment.context, "Wait for map and location to load.", Toast.LENGTH_SHORT).show();
                    return;
                }
                View root = locationFragment.getView();
                if (root != null) {
                    // The zoom controls' container sits two levels above the zoom-in button. If it
                    // is a LinearLayout, its bottom margin becomes 180 dp converted by display
                    // density, for example 540 px at density 3.0. The cast needs that container to
                    // sit inside a FrameLayout.
                    View zoomControls = (View) root.findViewById(R.id.fabZoomIn).getParent().getParent();
                    if (zoomControls instanceof LinearLayout) {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) zoomControls.getLayoutParams();
                        layoutParams.bottomMargin = (int) (locationFragment.getResources().getDisplayMetrics().density * 180.0f);
                        zoomControls.setLayoutParams(layoutParams);
                    }
                }
                locationFragment.geofenceFab.setVisibility(View.GONE);
                FloatingActionButton savedZonesFab = locationFragment.savedZonesFab;
                if (savedZonesFab != null) {
                    savedZonesFab.setVisibility(View.GONE);
                }
                locationFragment.geofenceCard.setVisibility(View.VISIBLE);
                locationFragment.fenceDrawn = true;
                LatLng center = locationFragment.googleMap.getCameraPosition().target;
                // Seek bar progress is offset by 100, so progress 0 gives a 100 m radius and 400
                // gives 500 m.
                int radius = locationFragment.radiusSeekBar.getProgress() + 100;
                locationFragment.radiusLabel.setText("Radius: " + radius + "m");
                // Any earlier preview circle is removed first, so only one is on the map.
                Circle oldCircle = locationFragment.previewCircle;
                if (oldCircle != null) {
                    oldCircle.remove();
                }
                // Blue circle with an opaque stroke and a fill alpha of 70 out of 255.
                locationFragment.previewCircle = locationFragment.googleMap.addCircle(new CircleOptions().center(center).radius(radius).strokeColor(Color.argb(255, 0, 150, 255)).fillColor(Color.argb(70, 0, 150, 255)).strokeWidth(5.0f));
                View crosshair = locationFragment.getView() != null ? locationFragment.getView().findViewById(R.id.imgCenterCrosshair) : null;
                if (crosshair != null) {
                    crosshair.setVisibility(View.VISIBLE);
                }
                Toast.makeText(locationFragment.context, "Move the map to position the Safe Zone", Toast.LENGTH_LONG).show();
                // Camera moves go to RefreshListener type 19, radius changes to
                // RadiusSeekListener, and the card's cancel and save buttons to
                // MapControlClickListener types 0 and 1.
                locationFragment.googleMap.setOnCameraMoveListener(new RefreshListener(locationFragment, 19));
                locationFragment.radiusSeekBar.setOnSeekBarChangeListener(new RadiusSeekListener(locationFragment));
                locationFragment.cancelGeofenceButton.setOnClickListener(new MapControlClickListener(locationFragment, 0));
                locationFragment.saveGeofenceButton.setOnClickListener(new MapControlClickListener(locationFragment, 1));
                return;
            default:
                String childEmail = locationFragment.childEmail;
                // Without a child email, no sheet is opened.
                if (childEmail != null) {
                    SafeZonesSheet safeZonesSheet = new SafeZonesSheet();
                    Bundle bundle = new Bundle();
                    bundle.putString("childEmail", childEmail);
                    safeZonesSheet.setArguments(bundle);
                    // The sheet's listener is RefreshListener type 20, built with this click
                    // listener rather than the fragment.
                    safeZonesSheet.refreshListener = new RefreshListener(this, 20);
                    safeZonesSheet.show(locationFragment.getChildFragmentManager(), "SavedZonesBottomSheet");
                    return;
                }
                return;
        }
    }
}
