/*
 * Routes taps on the bedtime screen to the fragment: type 0 opens the time picker for the start
 * time, type 1 for the end time, and any other type opens the add contact dialog.
 */
package app.monitor;

import android.view.View;

public final class ProtectionClickListener implements View.OnClickListener {
    // 0: start time picker, 1: end time picker, otherwise add contact dialog
    public final int type;
    public final BedtimeFragment fragment;

    public ProtectionClickListener(BedtimeFragment bedtimeFragment, int type) {
        this.type = type;
        this.fragment = bedtimeFragment;
    }

    @Override
    public final void onClick(View view) {
        BedtimeFragment bedtimeFragment = this.fragment;
        switch (this.type) {
            case 0: {
                // The boolean tells showTimePicker which time to edit: true for the start time,
                // false (below) for the end time.
                bedtimeFragment.showTimePicker(true);
                return;
            }
            case 1: {
                bedtimeFragment.showTimePicker(false);
                return;
            }
            default: {
                bedtimeFragment.showAddContactDialog();
                return;
            }
        }
    }
}
