/*
 * Click on a saved Safe Zone row, passed on to the adapter's listener (the sheet that lists the
 * zones): action 0, a tap on the row, chooses the zone; any other action, the row's action button,
 * asks for the zone's removal. Nothing happens while the adapter has no listener.
 */
package app.ui.adapters;

import android.view.View;

import com.jalrenix.app.models.SafeZone;

import listeners.ActivityCallback;

public final class SafeZoneClickListener implements View.OnClickListener {
    public final AppListAdapter adapter;
    public final SafeZone zone;
    /** 0: row tapped (zone chosen), otherwise: action button (remove). */
    public final int action;

    public SafeZoneClickListener(AppListAdapter adapter, SafeZone zone, int action) {
        this.adapter = adapter;
        this.zone = zone;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        ActivityCallback callback = (ActivityCallback) adapter.listener;
        if (callback == null) {
            return;
        }
        switch (action) {
            case 0:
                callback.onItemClick(zone);
                return;
            default:
                callback.onItemAction(zone);
                return;
        }
    }
}
