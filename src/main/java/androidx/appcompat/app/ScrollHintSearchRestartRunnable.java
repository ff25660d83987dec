/*
 * The app's own Runnables, merged by the shrinker into one class in this library package; the
 * first constructor argument picks the case. 22 sets the disclosure dialog's "scroll for more"
 * indicator once the text is laid out. 23 runs on its own thread and looks a typed place up with
 * the platform Geocoder, then marks it on the map or tells why it could not. 24 restarts the
 * block-all tunnel after its reader failed, if block-all is still on and nothing replaced it.
 */
package androidx.appcompat.app;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import app.monitor.LocationFragment;
import app.monitor.MarkerRunnable;
import app.monitor.ToastRunnable;

import com.jalrenix.app.services.ContentFilteringVpnService;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class ScrollHintSearchRestartRunnable implements Runnable {
    public final int kind;
    /** The ScrollView (22), the LocationFragment (23) or the VPN service (24). */
    public final Object first;
    /** The indicator view (22), the search text (23) or the block-all thread that failed (24). */
    public final Object second;

    public ScrollHintSearchRestartRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 22: {
                ScrollView scrollView = (ScrollView) this.first;
                View indicator = (View) this.second;
                View child = scrollView.getChildAt(0);
                if (child == null || indicator == null) {
                    return;
                }
                // Shown only while some of the text lies below the visible area, the same test
                // the scroll listener makes on each scroll.
                int remaining = child.getBottom() - (scrollView.getScrollY() + scrollView.getHeight());
                indicator.setVisibility(remaining > 0 ? View.VISIBLE : View.GONE);
                return;
            }
            case 23:
                searchPlace((LocationFragment) this.first, (String) this.second);
                return;
            case 24: {
                ContentFilteringVpnService service = (ContentFilteringVpnService) this.first;
                Thread failed = (Thread) this.second;
                if (service.blockingAll && service.vpnThread == failed) {
                    Log.w("ContentFilteringVpn", "BlockAll reader failed \u2014 restarting the block tunnel");
                    service.blockAll(0L);
                }
                return;
            }
            default:
                return;
        }
    }

    /** Geocodes the query off the main thread and posts the outcome to the main thread. */
    private static void searchPlace(LocationFragment fragment, String query) {
        Handler main = new Handler(Looper.getMainLooper());
        if (fragment.context == null) {
            return;
        }
        try {
            Geocoder geocoder = new Geocoder(fragment.context, Locale.getDefault());
            List<Address> results = geocoder.getFromLocationName(query, 1);
            if (results == null || results.isEmpty()) {
                main.post(new ToastRunnable(fragment, 0));
                return;
            }
            Address address = results.get(0);
            String title = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
            if (title == null || title.isEmpty()) {
                title = address.getFeatureName() != null ? address.getFeatureName() : query;
            }
            main.post(new MarkerRunnable(fragment, address.getLatitude(), address.getLongitude(), title));
        } catch (IOException e) {
            Log.w("LocationFragmentTAG", "Place search failed: " + e.getMessage());
            main.post(new ToastRunnable(fragment, 1));
        } catch (IllegalArgumentException e) {
            main.post(new ToastRunnable(fragment, 0));
        }
    }
}
