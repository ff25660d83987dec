/*
 * Writes a picked hour and minute into the shared Calendar and stores the result on the owning
 * fragment; the action value chooses the target. Action 0 is for LockDialogFragment: it keeps
 * epoch milliseconds in startMillis or endMillis and shows a full date-time label. Any other
 * action is for BedtimeFragment: it keeps only a 12-hour "hh:mm a" string and saves the policy at
 * once.
 */
package app.dialogs;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import app.monitor.BedtimeFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

// Time picker listener — applies selected time to calendar
public final class LockTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final int action;
    public final Fragment fragment;
    public final Calendar calendar;
    public final boolean isStartTime;

    public LockTimeSetListener(Fragment fragment, Calendar calendar, boolean isStartTime, int action) {
        this.action = action;
        this.fragment = fragment;
        this.calendar = calendar;
        this.isStartTime = isStartTime;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hour, int minute) {
        boolean startTimeMode = this.isStartTime;
        Calendar cal = this.calendar;
        switch (this.action) {
            case 0:
                // This cast requires that action 0 was built with a LockDialogFragment, as
                // LockDateSetListener does.
                LockDialogFragment lockDialog = (LockDialogFragment) this.fragment;

                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                // Seconds are zeroed, so a pick of 9:30 stores 9:30:00 on the date chosen earlier.
                // Milliseconds are zeroed as well.
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long scheduledTime = cal.getTimeInMillis();

                SimpleDateFormat displayFormat = new SimpleDateFormat("MMM dd, yyyy  h:mm a", Locale.getDefault());
                String displayTime = displayFormat.format(cal.getTime());

                if (startTimeMode) {
                    lockDialog.startMillis = scheduledTime;
                    lockDialog.startTimeText.setText("Start Time: " + displayTime);
                } else {
                    lockDialog.endMillis = scheduledTime;
                    lockDialog.endTimeText.setText("End Time: " + displayTime);
                }
                return;

            default:
                // Bedtime time picker callback
                BedtimeFragment bedtime = (BedtimeFragment) this.fragment;

                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                // Locale.US keeps the stored AM/PM text the same in every device language. The
                // lock dialog label above uses the default locale instead.
                String formatted = new SimpleDateFormat("hh:mm a", Locale.US).format(cal.getTime());

                if (startTimeMode) {
                    bedtime.startTime = formatted;
                    bedtime.txtStartTime.setText(formatted);
                } else {
                    bedtime.endTime = formatted;
                    bedtime.txtEndTime.setText(formatted);
                }
                // The policy is saved after every single pick, so changing one end saves it
                // together with whatever the other field currently holds.
                bedtime.savePolicy();
                return;
        }
    }
}
