/*
 * Screen that shows and edits a child's Focus Mode policy. onCreateView binds the views and
 * listeners, then looks up the child by the email passed in the activity intent. FocusModeListener
 * fills childKey, policyRef and policyListener, and redraws the screen on every policy change.
 * startFocusFor and stopFocusMode only write to the database and leave the redraw to that
 * listener. The schedule dialog edits a copy of the days map and hands everything to
 * ScheduleSaveListener on save, and onDestroyView detaches the policy listener.
 */
package app.monitor;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.activities.MultiScreenClickListener;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.FocusSchedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FocusModeFragment extends Fragment {
    public static final int DEFAULT_CODE = 0;
    public SwitchMaterial masterToggle;
    public TextView statusTitle;
    public TextView statusDesc;
    public TextView btn30Min;
    public TextView btn1Hour;
    public TextView btn2Hours;
    public TextView stopButton;
    public LinearLayout schedulesContainer;
    public TextView addScheduleButton;
    public SwitchMaterial allowCallsToggle;
    /**
     * Mirrors the policy's enabled flag and its quick-start end time in epoch milliseconds,
     * rewritten on each policy snapshot. An end time of 0 means no quick start.
     */
    public boolean focusEnabled = false;
    public long endTime = 0L;
    /**
     * Filled by FocusModeListener from the schedules node and cleared on every snapshot. The row
     * listeners it creates receive items from this list.
     */
    public final ArrayList<FocusSchedule> schedules = new ArrayList();
    public String childKey;
    /**
     * Null until the child lookup succeeds. startFocusFor and stopFocusMode do nothing while it is
     * null.
     */
    public DatabaseReference policyRef;
    public FocusModeListener policyListener;

    /**
     * Every day button gets a listener holding the same daysMap and updater, so toggling one day
     * edits the map that the save listener later receives.
     */
    public static void bindDayToggle(TextView day, String key, HashMap<String, Boolean> daysMap, WeekdayLabelsUpdater refOut) {
        day.setOnClickListener((View.OnClickListener)new MultiScreenClickListener(daysMap, key, refOut, 6));
    }

    public static void tintSwitch(SwitchMaterial sw, boolean enabled) {
        // Accepts null, so callers need not check whether the switch was found.
        if (sw == null) {
            return;
        }
        if (enabled) {
            sw.setThumbTintList(ColorStateList.valueOf(-15681151));
            sw.setTrackTintList(ColorStateList.valueOf(1712372097));
        } else {
            sw.setThumbTintList(ColorStateList.valueOf(-4342339));
            sw.setTrackTintList(ColorStateList.valueOf(1140850688));
        }
    }

    public static void styleDayButton(TextView btn, String key, Map<String, Boolean> days) {
        // A day is selected only when the map holds it as true. Absent keys render as unselected.
        boolean selected = days.containsKey(key) && days.get(key);
        if (selected) {
            btn.setBackgroundTintList(ColorStateList.valueOf(-2037761));
            btn.setTextColor(-16618846);
        } else {
            btn.setBackgroundTintList(ColorStateList.valueOf(-854793));
            btn.setTextColor(-10063739);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_focus_mode, container, false);
        this.masterToggle = (SwitchMaterial)v.findViewById(R.id.switchMasterToggle);
        this.statusTitle = (TextView)v.findViewById(R.id.txtStatusTitle);
        this.statusDesc = (TextView)v.findViewById(R.id.txtStatusDesc);
        this.btn30Min = (TextView)v.findViewById(R.id.btn30Min);
        this.btn1Hour = (TextView)v.findViewById(R.id.btn1Hour);
        this.btn2Hours = (TextView)v.findViewById(R.id.btn2Hours);
        this.schedulesContainer = (LinearLayout)v.findViewById(R.id.layoutSchedulesContainer);
        this.addScheduleButton = (TextView)v.findViewById(R.id.btnAddSchedule);
        this.stopButton = (TextView)v.findViewById(R.id.btnStopFocusMode);
        this.allowCallsToggle = (SwitchMaterial)v.findViewById(R.id.switchAllowCalls);
        // The listener classes take a mode index to tell controls apart: 0 to 5 for the timer
        // buttons, add, stop and info, and 0 and 1 for the two switches.
        this.masterToggle.setOnCheckedChangeListener(new ToggleSwitchListener(this, 0));
        this.btn30Min.setOnClickListener(new FocusTimerClickListener(this, 0));
        this.btn1Hour.setOnClickListener(new FocusTimerClickListener(this, 1));
        this.btn2Hours.setOnClickListener(new FocusTimerClickListener(this, 2));
        this.addScheduleButton.setOnClickListener(new FocusTimerClickListener(this, 3));
        this.allowCallsToggle.setOnCheckedChangeListener(new ToggleSwitchListener(this, 1));
        this.stopButton.setOnClickListener(new FocusTimerClickListener(this, 4));
        ImageView imgInfo = (ImageView)v.findViewById(R.id.imgFocusInfo);
        // The info icon may be absent from the layout, and then no listener is bound.
        if (imgInfo != null) {
            imgInfo.setOnClickListener(new FocusTimerClickListener(this, 5));
        }
        // Without the child email extra no lookup runs, so policyRef stays null and every write
        // action on this screen returns early.
        String email = this.requireActivity().getIntent().getStringExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA");
        if (email != null) {
            FirebaseDatabase.getInstance().getReference("users/childs").orderByChild("email").equalTo(email).addListenerForSingleValueEvent(new FocusModeListener(this, 0));
        }
        return v;
    }

    public final void startFocusFor(int minutes) {
        if (this.policyRef == null) {
            return;
        }
        // The long cast comes before the multiplication, so large minute counts do not overflow
        // int. 30 minutes gives 1,800,000 ms, which is added to the current time.
        long durationMillis = (long)minutes * 60L * 1000L;
        long endTimeTarget = System.currentTimeMillis() + durationMillis;
        HashMap<String, Object> updates = new HashMap<String, Object>();
        updates.put("enabled", true);
        updates.put("startNowEndTime", endTimeTarget);
        // updateChildren writes only these two keys and leaves schedules and other policy children
        // untouched. The policy listener then redraws the screen from the new values.
        this.policyRef.updateChildren(updates);
    }

    public final void showScheduleDialog(FocusSchedule existing) {
        Dialog dialog = new Dialog(this.requireContext());
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.dialog_edit_schedule);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Width MATCH_PARENT and height WRAP_CONTENT, drawn over the transparent window background
        // set above.
        dialog.getWindow().setLayout(-1, -2);
        TextView tStart = (TextView)dialog.findViewById(R.id.txtStartTime);
        TextView tEnd = (TextView)dialog.findViewById(R.id.txtEndTime);
        TextView tSun = (TextView)dialog.findViewById(R.id.btnSun);
        TextView tMon = (TextView)dialog.findViewById(R.id.btnMon);
        TextView tTue = (TextView)dialog.findViewById(R.id.btnTue);
        TextView tWed = (TextView)dialog.findViewById(R.id.btnWed);
        TextView tThu = (TextView)dialog.findViewById(R.id.btnThu);
        TextView tFri = (TextView)dialog.findViewById(R.id.btnFri);
        TextView tSat = (TextView)dialog.findViewById(R.id.btnSat);
        // Existing days are copied into this new map, so toggling days in the dialog changes this
        // map, not the schedule's own map.
        HashMap<String, Boolean> daysMap = new HashMap<String, Boolean>();
        if (existing != null) {
            tStart.setText(existing.getStartTime());
            tEnd.setText(existing.getEndTime());
            if (existing.getDays() != null) {
                daysMap.putAll(existing.getDays());
            }
        } else {
            // A new schedule starts with 08:00 AM to 03:00 PM, in the same 12-hour form that
            // FocusModeListener parses.
            tStart.setText("08:00 AM");
            tEnd.setText("03:00 PM");
        }
        WeekdayLabelsUpdater updateLabels = new WeekdayLabelsUpdater(this, tSun, daysMap, tMon, tTue, tWed, tThu, tFri, tSat);
        // Run once to paint the day buttons for the initial map. The day toggles reuse the same
        // updater afterwards.
        updateLabels.run();
        FocusModeFragment.bindDayToggle(tSun, "Sun", daysMap, updateLabels);
        FocusModeFragment.bindDayToggle(tMon, "Mon", daysMap, updateLabels);
        FocusModeFragment.bindDayToggle(tTue, "Tue", daysMap, updateLabels);
        FocusModeFragment.bindDayToggle(tWed, "Wed", daysMap, updateLabels);
        FocusModeFragment.bindDayToggle(tThu, "Thu", daysMap, updateLabels);
        FocusModeFragment.bindDayToggle(tFri, "Fri", daysMap, updateLabels);
        FocusModeFragment.bindDayToggle(tSat, "Sat", daysMap, updateLabels);
        dialog.findViewById(R.id.btnStartTime).setOnClickListener(new TextViewClickListener(this, tStart, 0));
        dialog.findViewById(R.id.btnEndTime).setOnClickListener(new TextViewClickListener(this, tEnd, 1));
        dialog.findViewById(R.id.btnCancelSchedule).setOnClickListener(new DismissClickListener(dialog, 0));
        // The save listener receives the existing schedule (null for a new one), both time labels,
        // the shared days map and the dialog.
        dialog.findViewById(R.id.btnSaveSchedule).setOnClickListener(new ScheduleSaveListener(this, existing, tStart, tEnd, daysMap, dialog));
        dialog.show();
    }

    public final void pickTime(TextView target) {
        String current = target.getText().toString();
        int h = 8;
        int m = 0;
        // Parse "hh:mm AM/PM" into 24-hour values for the picker
        try {
            // Splits on a colon or a space. 03:15 PM gives 3 and 15, and PM then adds 12 for
            // 15:15. 12:30 AM becomes 0:30, and 12:05 PM stays 12:05. Text whose hour cannot be
            // parsed keeps the 8:00 default.
            String[] parts = current.split("[: ]");
            h = Integer.parseInt(parts[0]);
            m = Integer.parseInt(parts[1]);
            if (current.toUpperCase().contains("PM") && h != 12) {
                h += 12;
            } else if (current.toUpperCase().contains("AM") && h == 12) {
                h = 0;
            }
        }
        catch (Exception e) {
        }
        // The final false requests the 12-hour picker. TimeSetListener is given the target label
        // for the time the user picks.
        TimePickerDialog dlg = new TimePickerDialog(this.getContext(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar, (TimePickerDialog.OnTimeSetListener)new TimeSetListener(target), h, m, false);
        dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dlg.show();
    }

    public final void stopFocusMode() {
        if (this.policyRef == null) {
            return;
        }
        HashMap<String, Object> updates = new HashMap<String, Object>();
        updates.put("enabled", false);
        // Turns enabled off and resets the quick-start end time to 0 in one update.
        updates.put("startNowEndTime", 0);
        this.policyRef.updateChildren(updates);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Removing the persistent policy listener stops callbacks after the view is gone. The
        // one-time lookup listener was never kept, so there is nothing more to remove.
        if (this.policyRef != null && this.policyListener != null) {
            this.policyRef.removeEventListener(this.policyListener);
        }
    }
}
