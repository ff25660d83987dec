/*
 * Writes the time picked in the schedule dialog's time picker into its label, in the 12-hour
 * "hh:mm a" form (Locale.US) that FocusModeFragment.pickTime splits and FocusModeListener parses.
 */
package app.monitor;

import android.app.TimePickerDialog;
import android.widget.TimePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final TextView target;

    public TimeSetListener(TextView target) {
        this.target = target;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        // 15:05 becomes "03:05 PM" and 00:30 becomes "12:30 AM".
        target.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(c.getTime()));
    }
}
