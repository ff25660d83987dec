/*
 * The "Open in Google Maps" link under one SOS alert card: opens the alert's coordinates in a maps
 * app or the browser through an ACTION_VIEW of a Google Maps URL.
 */
package app.monitor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.util.Locale;

public final class MapLinkListener implements View.OnClickListener {
    public final SosHistoryFragment fragment;
    public final double latitude;
    public final double longitude;

    public MapLinkListener(SosHistoryFragment fragment, double latitude, double longitude) {
        this.fragment = fragment;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final void onClick(View view) {
        // Locale.US keeps a dot as the decimal mark, which the URL needs.
        String url = String.format(Locale.US, "https://www.google.com/maps?q=%f,%f", latitude, longitude);
        try {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(view.getContext(), "No app can open the map", Toast.LENGTH_SHORT).show();
        }
    }
}
