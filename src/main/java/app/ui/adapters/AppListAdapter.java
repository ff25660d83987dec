/*
 * Binds one of two row kinds chosen at construction: app rows built from App objects, or safe zone
 * rows built from SafeZone objects plus a map of per-zone inside flags. viewType fixes which
 * layout onCreateViewHolder inflates, which holder class onBindViewHolder casts to and how
 * getItemCount counts, so one adapter never mixes the two kinds. App rows load an icon from a URL
 * or fall back to bindPlaceholder, then show the status and the daily limit. Clicks go to
 * SwitchChangeListener, MultiScreenClickListener and SafeZoneClickListener, each of which receives
 * this adapter.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.App;
import com.jalrenix.app.models.SafeZone;
import com.jalrenix.app.activities.MultiScreenClickListener;
import com.jalrenix.app.utils.ThemeUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import androidx.core.content.ContextCompat;

import icons.AppIconCallback;

import listeners.ActivityCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter that shows either a list of apps (view type 0, card_app) or a list of
 * safe zones (view type 1, item_safe_zone).
 */
public final class AppListAdapter extends RecyclerView.Adapter {

    public final Context context;
    public final List<?> items;
    public final int viewType;

    /** Map of zone id to "inside" flag; only set for the safe zone list. */
    public Object zoneStates;

    /**
     * Set by the safe zone constructor; the app list constructor leaves it null.
     */
    public Object listener;

    /**
     * App list: viewType 0, with zoneStates and listener left null.
     */
    public AppListAdapter(Context context, ArrayList<App> items) {
        this.context  = context;
        this.items    = items;
        this.viewType = 0;
    }

    /**
     * Safe zone list: viewType 1, with an empty zoneStates map ready to be filled.
     */
    public AppListAdapter(Context context, List<SafeZone> safeZones, ActivityCallback actionListener) {
        this.context  = context;
        this.items    = safeZones;
        this.viewType = 1;
        this.zoneStates = new HashMap<>();
        this.listener = actionListener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        switch (viewType) {
            case 0: {
                View v = LayoutInflater.from(context)
                        .inflate(R.layout.card_app, parent, false);
                return new AppViewHolder(v);
            }
            default: {
                View v = LayoutInflater.from(context)
                        .inflate(R.layout.item_safe_zone, parent, false);
                return new SafeZoneViewHolder(v);
            }
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (viewType) {
            case 0: {
                AppViewHolder vh = (AppViewHolder) holder;
                App app = (App) items.get(position);
                // A null entry leaves the recycled row showing whatever it was last bound to.
                if (app == null) return;

                vh.txtAppName.setText(app.getAppName());

                // set the switch from app.isBlocked() without triggering the
                // listener by nulling it out around the call
                Switch sw = vh.switchAppState;
                sw.setOnCheckedChangeListener(null);
                sw.setChecked(app.isBlocked());
                sw.setOnCheckedChangeListener(
                        new SwitchChangeListener(this, vh, 4));

                // load the icon asynchronously
                if (app.getIconUrl() != null && !app.getIconUrl().isEmpty()) {
                    // Visibility is set on both views on every bind, because a recycled holder may
                    // still carry the other state from a previous row.
                    vh.iconView.setVisibility(View.VISIBLE);
                    vh.txtBackground.setVisibility(View.GONE);

                    RequestCreator request = Picasso.get().load(app.getIconUrl());
                    request.fit().centerInside();
                    request.into(vh.iconView, new AppIconCallback(this, app, vh));
                } else {
                    bindPlaceholder(vh, app);
                }

                // status chip: blocked / allowed
                if (app.isBlocked()) {
                    vh.txtAppStatus.setText("Blocked");
                    vh.txtAppStatus.setTextColor(ContextCompat.getColor(context, R.color.danger_red));
                    vh.txtAppStatus.setBackgroundTintList(
                        ContextCompat.getColorStateList(context, R.color.brand_red_light));
                } else {
                    vh.txtAppStatus.setText("Allowed");
                    vh.txtAppStatus.setTextColor(ContextCompat.getColor(context, R.color.success_green));
                    vh.txtAppStatus.setBackgroundTintList(
                        ContextCompat.getColorStateList(context, R.color.bg_slate));
                }

                // daily limit badge and editor button
                int limitMin = app.getDailyLimitMinutes();
                // A limit of 0 or less means no limit: the badge is hidden and the button is
                // greyed.
                if (limitMin > 0) {
                    vh.txtLimitBadge.setVisibility(View.VISIBLE);
                    // For example, 90 minutes gives hrs 1 and mins 30, so the label is "1h
                    // 30m/day"; 120 gives "2h/day" and 45 gives "45m/day".
                    int hrs  = limitMin / 60;
                    int mins = limitMin % 60;
                    String label;
                    if (hrs > 0 && mins > 0) {
                        label = hrs + "h " + mins + "m/day";
                    } else if (hrs > 0) {
                        label = hrs + "h/day";
                    } else {
                        label = mins + "m/day";
                    }
                    vh.txtLimitBadge.setText("\u23F1 " + label);
                    vh.btnSetLimit.setColorFilter(
                        ContextCompat.getColor(context, R.color.success_green));
                } else {
                    vh.txtLimitBadge.setVisibility(View.GONE);
                    vh.btnSetLimit.setColorFilter(
                        ContextCompat.getColor(context, R.color.text_slate_light));
                }
                // The limit button gets a new listener on every bind, so it acts on the app now
                // shown in this row rather than an earlier one.
                vh.btnSetLimit.setOnClickListener(
                    new MultiScreenClickListener(
                        this, app, vh, 2));
                break;
            }
            default: {
                SafeZoneViewHolder vh = (SafeZoneViewHolder) holder;
                SafeZone zone = (SafeZone) items.get(position);
                String name = zone.getName();
                vh.txtZoneName.setText(name);
                // The radius is cast to int, which drops the fraction, so 150.7 shows as "Radius:
                // 150m".
                vh.txtZoneRadius.setText("Radius: " + (int) zone.getRadius() + "m");

                // Set status text
                if (zone.getId() != null && ((Map)zoneStates).containsKey(zone.getId())) {
                    boolean isInside = (boolean)((Map)zoneStates).get(zone.getId());
                    if (isInside) {
                        vh.txtZoneStatus.setText("\u25CF Inside Safe Zone");
                        vh.txtZoneStatus.setTextColor(0xFF12B76A);
                    } else {
                        vh.txtZoneStatus.setText("\u25CF Outside Safe Zone");
                        vh.txtZoneStatus.setTextColor(0xFFD92D20);
                    }
                } else {
                    vh.txtZoneStatus.setText("\u25CF Unknown");
                    vh.txtZoneStatus.setTextColor(0xFF667085);
                }

                // Row click listener
                vh.itemView.setOnClickListener(
                        new SafeZoneClickListener(this, zone, 0));

                // Action button listener
                vh.actionButton.setOnClickListener(
                        new SafeZoneClickListener(this, zone, 1));
                break;
            }
        }
    }

    @Override
    public final int getItemCount() {
        switch (viewType) {
            case 0: {
                // The app list is counted directly, while a null safe zone list counts as empty.
                return ((ArrayList<?>) items).size();
            }
            default: {
                return items == null ? 0 : items.size();
            }
        }
    }

    /** Shows a letter avatar in place of the app icon. */
    public final void bindPlaceholder(AppViewHolder vh, App app) {
        String letter = ThemeUtils.initials(app.getAppName());
        vh.txtBackground.setText(letter);

        Drawable bg = ThemeUtils.createBackground(context);
        vh.txtBackground.setBackground(bg);
        // Hiding iconView lets the letter avatar take its place; this is the inverse of the
        // visibility settings in the icon branch of onBindViewHolder.
        vh.txtBackground.setVisibility(View.VISIBLE);
        vh.iconView.setVisibility(View.GONE);
    }
}
