/*
 * Holds the views of one child card, looked up once when the holder is created and filled in by
 * RecyclerListAdapter on every bind. Switch listeners are attached per bind by the adapter, while
 * the details button's listener is attached once here. Any view missing from the layout comes back
 * null; the adapter null-checks the status, screen-time and safety-status views, but uses the
 * other fields directly.
 */
package app.ui.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.jalrenix.app.kids.R;

import de.hdodenhof.circleimageview.CircleImageView;

import androidx.recyclerview.widget.RecyclerView;

public final class ChildViewHolder extends RecyclerView.ViewHolder {
    /**
     * Lets listeners created from this holder reach the adapter's items and callbacks.
     */
    public final RecyclerListAdapter adapter;
    public final Button detailsButton;
    public final Switch blockFactoryResetSwitch;
    public final ImageView batteryIcon;
    public final TextView batteryText;
    public final LinearLayout batteryLayout;
    public final ImageView lockScheduleIcon;
    public final Switch lockPhoneSwitch;
    public final TextView nameText;
    public final Switch blockUninstallSwitch;
    public final TextView statusText;
    public final TextView screenTimeText;
    public final LinearLayout deletedAppLayout;
    public final TextView deletedAppText;
    public final CircleImageView avatar;
    public final TextView safetyStatusText;
    public final TextView safetyActionText;
    public final LinearLayout safetyStatusBox;

    public ChildViewHolder(RecyclerListAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        this.avatar = view.findViewById(R.id.imgChild);
        this.nameText = view.findViewById(R.id.txtChildName);
        this.statusText = view.findViewById(R.id.txtChildStatus);
        this.screenTimeText = view.findViewById(R.id.txtAvgScreenTime);
        this.deletedAppLayout = view.findViewById(R.id.layoutDeletedApp);
        this.deletedAppText = view.findViewById(R.id.txtDeletedApp);
        this.detailsButton = view.findViewById(R.id.btnViewDetails);
        this.safetyStatusText = view.findViewById(R.id.txtSafetyStatus);
        this.safetyActionText = view.findViewById(R.id.txtSafetyActionClick);
        this.safetyStatusBox = view.findViewById(R.id.layoutSafetyStatusBox);
        this.lockScheduleIcon = view.findViewById(R.id.imgLockSchedule);
        this.batteryLayout = view.findViewById(R.id.layoutBattery);
        this.batteryIcon = view.findViewById(R.id.imgBattery);
        this.batteryText = view.findViewById(R.id.txtBattery);
        // The details listener is attached once per holder rather than per bind, built from this
        // holder and the adapter, and is skipped when the layout has no such button.
        if (this.detailsButton != null) {
            this.detailsButton.setOnClickListener(new androidx.appcompat.widget.ChildCardClickListener(4, this, adapter));
        }
        // The switches are only looked up here; each bind detaches, sets and reattaches their
        // listeners.
        this.lockPhoneSwitch = view.findViewById(R.id.switchLockPhone);
        this.blockUninstallSwitch = view.findViewById(R.id.switchBlockUninstall);
        this.blockFactoryResetSwitch = view.findViewById(R.id.switchBlockFactoryReset);
    }
}
