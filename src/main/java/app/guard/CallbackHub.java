/*
 * Callbacks of the parent's child-dashboard screens, by kind.
 * Kind 5 (AppsFragment, the App of the row): SetLimitDialog's Set and Remove buttons call
 * applyDailyLimit. The limit is written to the child's apps entry for the package (child looked up
 * by email, then AppQueryListener finds the entry and writes dailyLimitMinutes), and the list and
 * counts on screen are updated at once. 0 minutes removes the limit.
 * Kind 6 (LocationFragment, the child's models.Location): the info window of the child's pin was
 * tapped ("Open in Google Maps"); the position is opened in a maps app or the browser.
 */
package app.guard;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.jalrenix.app.models.App;
import com.jalrenix.app.models.Location;

import app.monitor.AppQueryListener;
import app.monitor.AppsFragment;
import app.monitor.LocationFragment;

public final class CallbackHub implements GoogleMap.OnInfoWindowClickListener {
    public final int kind;
    /** Kind 5: the AppsFragment; kind 6: the LocationFragment. */
    public final Object owner;
    /** Kind 5: the App whose limit is set; kind 6: the Location the pin shows. */
    public final Object value;

    public CallbackHub(int kind, Object owner, Object value) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    /** Sets the daily limit of package pkg to minutes (1 to 1440), or removes it with 0. */
    public void applyDailyLimit(int minutes, String pkg) {
        AppsFragment fragment = (AppsFragment) owner;
        App app = (App) value;
        if (fragment.context != null) {
            String name = app != null ? app.getAppName() : pkg;
            Toast.makeText(fragment.context,
                    minutes > 0 ? "Daily limit set for " + name : "Daily limit removed for " + name,
                    Toast.LENGTH_SHORT).show();
        }
        fragment.database.child("childs")
                .orderByChild("email")
                .equalTo(fragment.childEmail)
                .addListenerForSingleValueEvent(new AppQueryListener(fragment, pkg, minutes));
        // The row's App is the same object the fragment's lists hold, so the "Limited" filter
        // and count see the new limit right away.
        if (app != null) {
            app.setDailyLimitMinutes(minutes);
        }
        if (fragment.isAdded()) {
            fragment.applyFilters();
            fragment.updateSummary();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        LocationFragment fragment = (LocationFragment) owner;
        Location location = (Location) value;
        if (!fragment.isAdded()) {
            return;
        }
        String url = "https://www.google.com/maps?q=" + location.getLatitude() + "," + location.getLongitude();
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
