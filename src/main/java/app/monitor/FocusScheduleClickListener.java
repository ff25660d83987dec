/*
 * Handles taps on a focus schedule item: mode 0 deletes the schedule from the database, and any
 * other mode opens the schedule dialog to edit it.
 */
package app.monitor;

import android.view.View;

import com.jalrenix.app.models.FocusSchedule;

public final class FocusScheduleClickListener implements View.OnClickListener {

    private final FocusSchedule schedule;
    private final FocusModeFragment owner;
    private final int mode;

    public FocusScheduleClickListener(FocusModeFragment owner, FocusSchedule schedule, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.schedule = schedule;
    }

    @Override
    public void onClick(View v) {

        switch (mode) {

            case 0: {
                // The delete is skipped while the owner has no policy reference.
                if (owner.policyRef == null) return;

                owner.policyRef.child("schedules")
                        .child(schedule.getId()).removeValue();
                break;
            }

            default: {
                // The existing schedule is passed in, unlike the timer listener, which passes
                // null.
                owner.showScheduleDialog(schedule);
                break;
            }
        }
    }
}
