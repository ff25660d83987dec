/*
 * Turns seek-bar movement into a radius in meters, then updates the owner's label and, when one
 * exists, its preview circle on the map.
 */
package app.monitor;

import android.widget.SeekBar;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.Circle;

public final class RadiusSeekListener implements SeekBar.OnSeekBarChangeListener {

    @NonNull public final LocationFragment owner;

    public RadiusSeekListener(@NonNull LocationFragment owner) { this.owner = owner; }

    @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The bar starts at 100 m: progress 0 gives 100 and progress 400 gives 500, whether or not
        // the user made the change.
        int meters = progress + 100;
        owner.radiusLabel.setText("Radius: " + meters + "m");
        Circle circle = owner.previewCircle;
        if (circle != null) circle.setRadius(meters);
    }
    @Override public final void onStartTrackingTouch(SeekBar seekBar) {}
    @Override public final void onStopTrackingTouch(SeekBar seekBar) {}
}
