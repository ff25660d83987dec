/*
 * Dialog fragment that locks a child's phone either now or for a chosen period. showDatePicker
 * opens a date picker; its listener chains a time picker, which writes startMillis or endMillis
 * back here and updates the matching label. LockDialogClickListener then reads the spinner and
 * these two fields to validate the choice and call the activity.
 */
package app.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.LockModeSelectedListener;
import androidx.fragment.app.DialogFragment;

import com.jalrenix.app.kids.R;

import java.util.Calendar;

import app.callbacks.ParentCallbacks;

public class LockDialogFragment extends DialogFragment {
    public ParentCallbacks listener;
    public LinearLayout timeLayout;
    public TextView startTimeText;
    public TextView endTimeText;
    public TextView bodyText;
    public Spinner lockSpinner;
    /**
     * 0 means not picked yet, and LockDialogClickListener treats it that way. LockTimeSetListener
     * stores epoch milliseconds here.
     */
    public long startMillis = 0;
    public long endMillis = 0;
    /** The date picker style showDatePicker opens with; ToggleButtonListener reads it. */
    public static final int PICKER_STYLE = DatePickerDialog.THEME_HOLO_LIGHT;

    public final void showDatePicker(boolean isStartTime) {
        // Each call makes a new Calendar set to the current moment. The pickers therefore open on
        // today and the current time, not on an earlier pick.
        Calendar now = Calendar.getInstance();
        new DatePickerDialog(
                getContext(),
                DatePickerDialog.THEME_HOLO_LIGHT,
                new LockDateSetListener(this, now, isStartTime),
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Feature 1 is FEATURE_NO_TITLE, requested before the content is added.
        dialog.requestWindowFeature(1);
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_lock, container, false);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // The width is 90 percent of the screen in pixels; for example, a 1080-pixel-wide
            // screen gives 972. The height wraps the content.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            dialog.getWindow().setLayout(width, -2);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The host must implement ParentCallbacks. LockDialogClickListener also casts it to
        // ParentSignedInActivity.
        this.listener = (ParentCallbacks) getActivity();

        // The fragment must be created with arguments. If the name key is missing, getString
        // returns null and the body text shows "null".
        String childName = getArguments().getString("com.jalrenix.app.utils.CHILD_NAME_EXTRA");

        // Bind views
        timeLayout = (LinearLayout) view.findViewById(R.id.layoutLockTime);
        startTimeText = (TextView) view.findViewById(R.id.txtStartTime);
        endTimeText = (TextView) view.findViewById(R.id.txtEndTime);

        // Set toggle listeners for time pickers
        startTimeText.setOnClickListener(new ToggleButtonListener(this, 0));
        endTimeText.setOnClickListener(new ToggleButtonListener(this, 1));

        bodyText = (TextView) view.findViewById(R.id.txtLockBody);
        // Joins the lock string, a space, the child name, the upper_dot_s string, a space, the
        // phone string and a fixed ending.
        String bodyText = getString(R.string.lock)
                + " " + childName + getString(R.string.upper_dot_s)
                + " " + getString(R.string.phone)
                + " now or schedule a period.";
        this.bodyText.setText(bodyText);

        // Lock options spinner: "Now" vs "Schedule"
        lockSpinner = (Spinner) view.findViewById(R.id.spinnerLockEntries);
        lockSpinner.setOnItemSelectedListener(
                new LockModeSelectedListener(this, 2));

        // Button listeners
        ((Button) view.findViewById(R.id.btnLock)).setOnClickListener(
                new LockDialogClickListener(this, 0));

        ((Button) view.findViewById(R.id.btnCancelLock)).setOnClickListener(
                new LockDialogClickListener(this, 1));
    }
}
