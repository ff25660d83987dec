/*
 * Finds the views of one install request row once, when the holder is created, so binding code can
 * fill in the texts and attach the approve and deny listeners.
 */
package app.ui.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrenix.app.kids.R;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the view references of an install request row.
 */
public final class InstallRequestViewHolder extends RecyclerView.ViewHolder {

    public final TextView  nameText;
    public final TextView  packageText;
    public final TextView  statusText;
    public final TextView  timeText;
    public final View      actionLayout;
    public final Button    approveButton;
    public final Button    denyButton;

    public InstallRequestViewHolder(View itemView) {
        super(itemView);
        ImageView iconView = itemView.findViewById(R.id.imgAppIcon);
        // Ids are looked up inside itemView, and an id missing from the row layout gives null
        // here.
        nameText      = itemView.findViewById(R.id.txtAppName);
        packageText   = itemView.findViewById(R.id.txtPackageName);
        statusText    = itemView.findViewById(R.id.txtStatusBadge);
        timeText      = itemView.findViewById(R.id.txtInstallTime);
        // actionLayout is kept as a plain View, so only View members such as visibility are
        // reachable without a cast.
        actionLayout  = itemView.findViewById(R.id.layoutActionButtons);
        approveButton = itemView.findViewById(R.id.btnApprove);
        denyButton    = itemView.findViewById(R.id.btnDeny);
    }

}
