/*
 * Looks up the views of one app row once, when the holder is created, so each bind can set them
 * without searching again.
 */
package app.ui.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.jalrenix.app.kids.R;

import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder for a single app row (card_app).
 */
public final class AppViewHolder extends RecyclerView.ViewHolder {

    public final TextView txtBackground;
    public final ImageView iconView;
    public final TextView txtAppName;
    public final TextView txtAppStatus;
    public final TextView txtLimitBadge;
    public final ImageButton btnSetLimit;
    public final Switch switchAppState;

    public AppViewHolder(View itemView) {
        super(itemView);
        // txtBackground holds the letter avatar, and AppListAdapter switches between it and
        // iconView, showing one and hiding the other.
        txtBackground = itemView.findViewById(R.id.txtAppBackground);
        iconView      = itemView.findViewById(R.id.imgAppIcon);
        txtAppName    = itemView.findViewById(R.id.txtAppName);
        txtAppStatus  = itemView.findViewById(R.id.txtAppStatus);
        txtLimitBadge = itemView.findViewById(R.id.txtLimitBadge);
        // Each lookup returns null if the inflated layout lacks that id, and the null then
        // surfaces at bind time.
        btnSetLimit   = itemView.findViewById(R.id.btnSetLimit);
        switchAppState = itemView.findViewById(R.id.switchAppState);
    }
}
