/*
 * Save button of the Focus Mode schedule dialog. It writes the schedule's start and end labels,
 * the days map and its enabled flag under policyRef/schedules: over the edited schedule's own id,
 * or under a new push() key for a new schedule, which starts enabled. The dialog then closes; the
 * policy listener redraws the list when the write lands. Nothing is written while policyRef is
 * still null.
 */
package app.monitor;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.jalrenix.app.models.FocusSchedule;

import java.util.HashMap;

public final class ScheduleSaveListener implements View.OnClickListener {
    public final FocusModeFragment owner;
    /** The schedule being edited, or null when the dialog adds a new one. */
    public final FocusSchedule existing;
    public final TextView startView;
    public final TextView endView;
    /** Day key (Sun..Sat) to selected, edited in place by the dialog's day buttons. */
    public final HashMap<String, Boolean> days;
    public final Dialog dialog;

    public ScheduleSaveListener(FocusModeFragment owner, FocusSchedule existing, TextView startView,
                                TextView endView, HashMap<String, Boolean> days, Dialog dialog) {
        this.owner = owner;
        this.existing = existing;
        this.startView = startView;
        this.endView = endView;
        this.days = days;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        if (owner.policyRef == null) {
            return;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("startTime", startView.getText().toString());
        data.put("endTime", endView.getText().toString());
        data.put("days", new HashMap<>(days));
        DatabaseReference schedules = owner.policyRef.child("schedules");
        DatabaseReference target;
        if (existing != null && existing.getId() != null) {
            target = schedules.child(existing.getId());
            data.put("enabled", existing.isEnabled());
        } else {
            target = schedules.push();
            data.put("enabled", true);
        }
        target.setValue(data);
        dialog.dismiss();
    }
}
