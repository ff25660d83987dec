/*
 * Shows a short toast on the location screen's context, with type choosing the message. Because it
 * is a Runnable, it can be posted to run later or run directly.
 */
package app.monitor;

import android.widget.Toast;

public final class ToastRunnable implements Runnable {
    // 0: location not found, otherwise search connection failure
    public final int type;
    public final LocationFragment fragment;

    public ToastRunnable(LocationFragment locationFragment, int type) {
        this.type = type;
        this.fragment = locationFragment;
    }

    @Override
    public final void run() {
        LocationFragment locationFragment = this.fragment;
        switch (this.type) {
            case 0:
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(locationFragment.context, "Location not found", Toast.LENGTH_SHORT).show();
                return;
            default:
                Toast.makeText(locationFragment.context, "Search failed to connect", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
