/*
 * Receives the date chosen in the lock dialog's date picker and writes year, month and day into
 * the shared Calendar. It then opens a time picker that starts at that Calendar's hour and minute.
 * The picked time goes to LockTimeSetListener with action 0, which is also passed the same
 * fragment, Calendar and start-or-end flag.
 */
package app.dialogs;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

// Date picker listener — chains the time picker dialog
public final class LockDateSetListener implements DatePickerDialog.OnDateSetListener {
    public final LockDialogFragment lockDialog;
    public final Calendar calendar;
    public final boolean startTime;

    public LockDateSetListener(LockDialogFragment dialog, Calendar calendar, boolean startTime) {
        this.lockDialog = dialog;
        this.calendar = calendar;
        this.startTime = startTime;
    }

    @Override
    public final void onDateSet(DatePicker view, int y, int m, int d) {
        LockDialogFragment fragment = this.lockDialog;
        Calendar cal = this.calendar;
        // The Calendar is changed in place, so the time listener later works on this same date.
        // DatePicker gives a zero-based month, which is what Calendar.MONTH expects.
        cal.set(Calendar.YEAR, y);
        cal.set(Calendar.MONTH, m);
        cal.set(Calendar.DAY_OF_MONTH, d);

        TimePickerDialog timePicker = new TimePickerDialog(
                fragment.getContext(),
                TimePickerDialog.THEME_HOLO_LIGHT,
                new LockTimeSetListener(fragment, cal, this.startTime, 0),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                false);
        timePicker.show();
    }
}
