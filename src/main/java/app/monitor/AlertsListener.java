/*
 * Handles two unrelated database reads, chosen by mode. Mode 0 fills the SOS history screen of a
 * SosHistoryFragment host, building one card in code for each alert whose timestamp is at or after
 * cutoff. Any other mode treats the snapshot as a set of entries with a changedAt time. It deletes
 * those that lack the time or are more than a week older than cutoff. The host is used only in
 * mode 0, and onCancelled logs only for the other modes.
 */
package app.monitor;

import android.content.ComponentCallbacks;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.font.MultiComparator;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.kids.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public final class AlertsListener implements ValueEventListener {
    public final ComponentCallbacks host;
    /**
     * In mode 0 this is the earliest alert time to show. In the pruning mode it is the reference
     * time that entry ages are measured from.
     */
    public final long cutoff;
    public final int mode;

    public AlertsListener(ComponentCallbacks host, long cutoff, int mode) {
        this.mode = mode;
        this.host = host;
        this.cutoff = cutoff;
    }

    @Override
    public final void onDataChange(DataSnapshot snapshot) {
        long cutoff = this.cutoff;
        switch (this.mode) {
            case 0: 
                SosHistoryFragment fragment = (SosHistoryFragment)this.host;
                // requireContext throws on a fragment that is not added, so a result arriving then
                // is dropped.
                if (!fragment.isAdded()) {
                    return;
                }
                // Cards from the previous snapshot are cleared first, so every path below,
                // including the empty ones, starts from a blank list.
                fragment.alertList.removeAllViews();
                if (!snapshot.exists()) {
                    fragment.emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                DataSnapshot childSnap = (DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot);
                DataSnapshot sosSnap = childSnap.child("sosAlerts");
                // A missing sosAlerts node and one with no children both show the empty view.
                if (!sosSnap.exists() || sosSnap.getChildrenCount() == 0L) {
                    fragment.emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                ArrayList<DataSnapshot> list = new ArrayList<DataSnapshot>();
                for (DataSnapshot alert : sosSnap.getChildren()) {
                    Long alertTime = alert.child("timestamp").getValue(Long.class);
                    // Alerts without a timestamp are dropped along with those before the cutoff.
                    // With a cutoff of 1000, alerts at 1000 and 1500 are kept and one at 999 is
                    // not.
                    if (alertTime == null || alertTime < cutoff) continue;
                    list.add(alert);
                }
                Collections.sort(list, new MultiComparator(3));
                // Checked after filtering, because every alert may predate the cutoff even when
                // sosAlerts has children.
                if (list.isEmpty()) {
                    fragment.emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                fragment.emptyView.setVisibility(View.GONE);
                for (DataSnapshot alert : list) {
                    Long timestamp = alert.child("timestamp").getValue(Long.class);
                    Double latitude = alert.child("latitude").getValue(Double.class);
                    Double longitude = alert.child("longitude").getValue(Double.class);
                    // Each card is a vertical LinearLayout holding a horizontal header, a divider
                    // fragment.dp(1) high, and a location section. The header holds an icon, a
                    // title that takes the spare width through weight 1, and the time.
                    LinearLayout card = new LinearLayout(fragment.requireContext());
                    card.setOrientation(1);
                    card.setPadding(fragment.dp(16), fragment.dp(14), fragment.dp(16), fragment.dp(14));
                    card.setBackgroundResource(R.drawable.bg_btn_secondary);
                    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
                    cardParams.bottomMargin = fragment.dp(12);
                    card.setLayoutParams(cardParams);
                    LinearLayout header = new LinearLayout(fragment.requireContext());
                    header.setOrientation(0);
                    header.setGravity(16);
                    TextView iconView = new TextView(fragment.requireContext());
                    iconView.setText("\ud83c\udd98");
                    iconView.setTextSize(20.0f);
                    iconView.setPadding(0, 0, fragment.dp(8), 0);
                    header.addView(iconView);
                    TextView titleView = new TextView(fragment.requireContext());
                    titleView.setText("SOS Alert");
                    titleView.setTextColor(-2349530);
                    titleView.setTextSize(16.0f);
                    titleView.setTypeface(null, 1);
                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                    titleView.setLayoutParams(titleParams);
                    header.addView(titleView);
                    if (timestamp != null) {
                        TextView timeView = new TextView(fragment.requireContext());
                        // The time uses the device locale, while the coordinates below use
                        // Locale.US so their decimal mark is always a dot.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, h:mm a", Locale.getDefault());
                        timeView.setText(dateFormat.format(new Date(timestamp)));
                        timeView.setTextColor(-10063739);
                        timeView.setTextSize(12.0f);
                        header.addView(timeView);
                    }
                    card.addView(header);
                    View divider = new View(fragment.requireContext());
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, fragment.dp(1));
                    dividerParams.topMargin = fragment.dp(8);
                    dividerParams.bottomMargin = fragment.dp(8);
                    divider.setLayoutParams(dividerParams);
                    divider.setBackgroundColor(-1117441);
                    card.addView(divider);
                    // Coordinates of exactly 0.0 and 0.0 are treated like missing values and show
                    // the no-location text instead of a map link.
                    if (latitude == null || longitude == null || latitude == 0.0 && longitude == 0.0) {
                        TextView noLocationView = new TextView(fragment.requireContext());
                        noLocationView.setText("\ud83d\udccd Location not available");
                        noLocationView.setTextColor(-6774093);
                        noLocationView.setTextSize(13.0f);
                        card.addView(noLocationView);
                    } else {
                        TextView coordsView = new TextView(fragment.requireContext());
                        // Five decimals, rounded: a latitude of 12.345678 shows as 12.34568.
                        String coords = String.format(Locale.US, "%.5f\u00b0, %.5f\u00b0", latitude, longitude);
                        coordsView.setText("\ud83d\udccd " + coords);
                        coordsView.setTextColor(-13352876);
                        coordsView.setTextSize(14.0f);
                        coordsView.setPadding(0, 0, 0, 0);
                        card.addView(coordsView);
                        TextView mapsLink = new TextView(fragment.requireContext());
                        mapsLink.setText("\ud83d\udccd Open in Google Maps \u2192");
                        mapsLink.setTextColor(-15372049);
                        mapsLink.setTextSize(13.0f);
                        mapsLink.setPadding(0, fragment.dp(6), 0, 0);
                        // Unboxing is safe from null here because the branch above handles null
                        // coordinates.
                        mapsLink.setOnClickListener(new MapLinkListener(fragment, latitude.doubleValue(), longitude.doubleValue()));
                        card.addView(mapsLink);
                    }
                    fragment.alertList.addView(card);
                }
                return;
            default: 
                // Maps each child key to its changedAt. A child without changedAt is stored with a
                // null value.
                HashMap<String, Long> changedAtByKey = new HashMap<String, Long>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    Long changedAt = child.child("changedAt").getValue(Long.class);
                    changedAtByKey.put(child.getKey(), changedAt);
                }
                // Remove entries with no change time or older than a week
                ArrayList<String> staleKeys = new ArrayList<String>();
                // Keys are gathered first and deleted afterwards, and a null time counts as stale.
                // A cutoff of 1,000,000,000 with changedAt 300,000,000 gives a gap of 700,000,000
                // ms, which exceeds the 604,800,000 ms week, so that key is removed.
                for (Map.Entry entry : changedAtByKey.entrySet()) {
                    Long changedAt = (Long)entry.getValue();
                    boolean stale = (changedAt == null || cutoff - changedAt > 604_800_000L);
                    if (!stale) continue;
                    staleKeys.add((String)entry.getKey());
                }
                Iterator<String> iterator = staleKeys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Each deletion is a separate removeValue on the child's own reference, and
                    // its result is not awaited or checked.
                    snapshot.getRef().child(key).removeValue();
                }
        }
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
        switch (this.mode) {
            case 0: 
                return;
        }
        // Only the pruning mode logs a refused read, under the MainServiceTAG tag. Mode 0 returns
        // silently, and the history list keeps its previous content.
        Log.w("MainServiceTAG", "pruneAppsDelta: read refused: " + databaseError.getMessage());
    }
}
