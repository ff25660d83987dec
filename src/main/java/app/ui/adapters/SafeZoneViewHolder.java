/*
 * Looks up the views of one saved Safe Zone row (item_safe_zone) once, when the holder is created:
 * the zone's name, radius and inside/outside status, and the action (delete) button.
 * AppListAdapter fills them and wires the row and the button on every bind.
 */
package app.ui.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrenix.app.kids.R;

public final class SafeZoneViewHolder extends RecyclerView.ViewHolder {
    public final TextView txtZoneName;
    public final TextView txtZoneRadius;
    public final TextView txtZoneStatus;
    public final View actionButton;

    public SafeZoneViewHolder(View itemView) {
        super(itemView);
        txtZoneName = itemView.findViewById(R.id.txtZoneName);
        txtZoneRadius = itemView.findViewById(R.id.txtZoneRadius);
        txtZoneStatus = itemView.findViewById(R.id.txtZoneStatus);
        actionButton = itemView.findViewById(R.id.btnZoneAction);
    }
}
