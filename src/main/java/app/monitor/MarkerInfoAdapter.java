/*
 * Gives map markers a custom info window built from the custom_info_window layout, showing the
 * marker's title and, when there is one, its snippet. Because getInfoWindow returns a view, the
 * map uses it for the whole window and does not call getInfoContents.
 */
package app.monitor;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.jalrenix.app.kids.R;

public final class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
    public final LocationFragment fragment;

    public MarkerInfoAdapter(LocationFragment locationFragment) {
        fragment = locationFragment;
    }

    @Override
    public final View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public final View getInfoWindow(Marker marker) {
        // A new view with no parent is inflated on every call.
        View infoWindow = LayoutInflater.from(fragment.context).inflate(R.layout.custom_info_window, null);
        TextView titleView = (TextView) infoWindow.findViewById(R.id.tvInfoTitle);
        TextView snippetView = (TextView) infoWindow.findViewById(R.id.tvInfoSnippet);
        titleView.setText(marker.getTitle());
        // A null or empty snippet hides its line (8 is GONE), leaving only the title.
        if (marker.getSnippet() == null || marker.getSnippet().isEmpty()) {
            snippetView.setVisibility(View.GONE);
        } else {
            snippetView.setText(marker.getSnippet());
            snippetView.setVisibility(View.VISIBLE);
        }
        return infoWindow;
    }
}
