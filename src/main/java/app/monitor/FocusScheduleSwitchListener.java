/*
 * Saves a schedule's enabled flag when the user flips its switch, writing a boolean to
 * policyRef/schedules/<schedule id>/enabled.
 */
package app.monitor;

import android.widget.CompoundButton;

import com.jalrenix.app.models.FocusSchedule;

public final class FocusScheduleSwitchListener implements CompoundButton.OnCheckedChangeListener {

    private final FocusSchedule schedule;
    private final FocusModeFragment owner;

    public FocusScheduleSwitchListener(FocusModeFragment owner, FocusSchedule schedule) {
        this.owner = owner;
        this.schedule = schedule;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isPressed is false when code calls setChecked, so state set while binding a schedule is
        // not written back.
        if (!buttonView.isPressed()) return;
        // The write is skipped while the owner has no policy reference yet.
        if (owner.policyRef == null) return;

        owner.policyRef.child("schedules")
                .child(schedule.getId())
                .child("enabled")
                .setValue(isChecked);
    }

}
