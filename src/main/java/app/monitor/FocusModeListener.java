/*
 * Drives the Focus Mode screen from the realtime database in two stages. An instance built with
 * mode 0 receives the one-time result of the child lookup by email. It stores the child key on the
 * owning fragment and registers a second, persistent instance with mode 1 on that child's
 * focusModePolicy node. Every policy change then rewrites the fragment's shared state
 * (focusEnabled, endTime, schedules) and redraws the toggles, quick-start buttons, status text and
 * schedule rows from it. The persistent instance is kept in owner.policyListener so the fragment
 * can detach it when its view is destroyed.
 */
package app.monitor;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.FocusSchedule;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One class serves both stages. The mode field selects the branch in onDataChange: 0 handles the
 * lookup and any other value handles policy updates.
 */
public final class FocusModeListener implements ValueEventListener {
    public final FocusModeFragment owner;
    public final int mode;

    public FocusModeListener(FocusModeFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onDataChange(DataSnapshot snapshot) {
        int mode = this.mode;
        FocusModeFragment owner = this.owner;
        // Mode 0 is only attached to the single-value email query, so it runs once. Every other
        // mode takes the default branch on each policy change.
        switch (mode) {
            case 0: 
                // When no child matched the email, nothing is attached and policyRef stays null,
                // so the fragment's start and stop actions return without writing.
                if (!snapshot.exists()) return;
                DataSnapshot childSnap = (DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot);
                owner.childKey = childSnap.getKey();
                if (owner.childKey != null) {
                    // Listens on users/childs/<childKey>/focusModePolicy. The reference and the
                    // listener are both saved on the owner so onDestroyView can remove that exact
                    // pair.
                    owner.policyRef = FirebaseDatabase.getInstance().getReference("users/childs").child(owner.childKey).child("focusModePolicy");
                    owner.policyListener = new FocusModeListener(owner, 1);
                    owner.policyRef.addValueEventListener(owner.policyListener);
                }
                break;
            default: 
                // The persistent listener may still fire while the fragment is not added.
                // Returning here avoids touching its views and getContext in that state.
                if (!owner.isAdded()) return;
                if (snapshot.exists()) {
                    Boolean enabled = snapshot.child("enabled").getValue(Boolean.class);
                    // A missing or null enabled child counts as off. A missing startNowEndTime
                    // becomes 0, which makes the remaining time below negative.
                    owner.focusEnabled = enabled != null && enabled != false;
                    Long endTime = snapshot.child("startNowEndTime").getValue(Long.class);
                    owner.endTime = endTime != null ? endTime : 0L;
                    Boolean allowCalls = snapshot.child("allowCalls").getValue(Boolean.class);
                    // A missing allowCalls counts as allowed, as the child's device reads it.
                    boolean allowCallsVal = allowCalls == null || allowCalls;
                    // The list is shared with the fragment and rebuilt from scratch on every
                    // snapshot, so deleted schedules disappear. Children that do not map to a
                    // FocusSchedule are skipped.
                    owner.schedules.clear();
                    DataSnapshot schedulesSnap = snapshot.child("schedules");
                    if (schedulesSnap.exists()) {
                        for (DataSnapshot data : schedulesSnap.getChildren()) {
                            FocusSchedule s = data.getValue(FocusSchedule.class);
                            if (s != null) {
                                // The database key becomes the schedule's id, so each schedule
                                // carries the key of its own node.
                                s.setId(data.getKey());
                                owner.schedules.add(s);
                                continue;
                            }
                        }
                    }
                    snapshot.child("allowedApps").getChildrenCount();
                    owner.masterToggle.setChecked(owner.focusEnabled);
                    FocusModeFragment.tintSwitch(owner.masterToggle, owner.focusEnabled);
                    owner.allowCallsToggle.setChecked(allowCallsVal);
                    FocusModeFragment.tintSwitch(owner.allowCallsToggle, allowCallsVal);
                    // All three quick-start buttons are reset to the plain style first, so at most
                    // one of them ends up highlighted below.
                    owner.btn30Min.setBackgroundResource(R.drawable.bg_btn_secondary);
                    owner.btn1Hour.setBackgroundResource(R.drawable.bg_btn_secondary);
                    owner.btn2Hours.setBackgroundResource(R.drawable.bg_btn_secondary);
                    int idleColor = -13352876;
                    owner.btn30Min.setTextColor(idleColor);
                    idleColor = -13352876;
                    owner.btn1Hour.setTextColor(idleColor);
                    idleColor = -13352876;
                    owner.btn2Hours.setTextColor(idleColor);
                    if (!owner.focusEnabled) {
                        owner.statusTitle.setText("Focus Mode is Off");
                        owner.statusDesc.setText("Turn on to lock device for study time");
                        owner.stopButton.setVisibility(View.GONE);
                    } else {
                        // The quick-start end time is compared with the device clock. Once it has
                        // passed, enabled can still be true, and the screen falls through to the
                        // schedule check.
                        long remaining = owner.endTime - System.currentTimeMillis();
                        if (remaining > 0L) {
                            // Integer division truncates: 95 minutes and 40 seconds left gives 95,
                            // which highlights the two-hour button. 30 or fewer highlights the
                            // 30-minute button, and 31 to 60 highlights the one-hour button.
                            long mins = remaining / 60000L;
                            owner.statusTitle.setText("Focus Mode Active");
                            owner.statusDesc.setText(mins + " mins remaining");
                            owner.stopButton.setVisibility(View.VISIBLE);
                            // Highlight the quick-start button closest to the remaining time
                            if (mins <= 30L) {
                                owner.btn30Min.setBackgroundColor(-2037761);
                                owner.btn30Min.setTextColor(-16618846);
                            } else if (mins <= 60L) {
                                owner.btn1Hour.setBackgroundColor(-2037761);
                                owner.btn1Hour.setTextColor(-16618846);
                            } else {
                                owner.btn2Hours.setBackgroundColor(-2037761);
                                owner.btn2Hours.setTextColor(-16618846);
                            }
                        } else {
                            boolean scheduleActive = false;
                            // Only enabled schedules whose days map marks today as true are
                            // checked. The first one that covers the current time ends the loop.
                            if (owner.focusEnabled && !owner.schedules.isEmpty()) {
                                // A start or end time that fails to parse ends the whole check
                                // with scheduleActive still false, so the screen shows standby.
                                try {
                                    Calendar cal = Calendar.getInstance();
                                    // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for
                                    // Saturday, so subtracting 1 indexes the Sun..Sat array;
                                    // Tuesday is 3 and gives index 2.
                                    int dIdx = cal.get(7) - 1;
                                    String currentDay = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}[dIdx];
                                    // Stored times use the 12-hour form with AM/PM, parsed with
                                    // Locale.US. Both ends are turned into zero-padded 24-hour
                                    // strings so plain string comparison orders them by time;
                                    // 03:00 PM becomes 15:00.
                                    SimpleDateFormat sdf12 = new SimpleDateFormat("hh:mm a", Locale.US);
                                    SimpleDateFormat sdf24 = new SimpleDateFormat("HH:mm", Locale.US);
                                    String currentTime24 = sdf24.format(new Date());
                                    for (FocusSchedule s : owner.schedules) {
                                        if (!s.isEnabled() || s.getDays() == null || !Boolean.TRUE.equals(s.getDays().get(currentDay))) continue;
                                        String start24 = sdf24.format(sdf12.parse(s.getStartTime()));
                                        String end24 = sdf24.format(sdf12.parse(s.getEndTime()));
                                        boolean isScheduleActive = false;
                                        // Both bounds are inclusive. A start equal to the end
                                        // falls into the wrap branch, where every time of day
                                        // matches.
                                        if (start24.compareTo(end24) < 0) {
                                            isScheduleActive = currentTime24.compareTo(start24) >= 0 && currentTime24.compareTo(end24) <= 0;
                                        } else {
                                            // Schedule wraps past midnight
                                            isScheduleActive = currentTime24.compareTo(start24) >= 0 || currentTime24.compareTo(end24) <= 0;
                                        }
                                        if (!isScheduleActive) continue;
                                        scheduleActive = true;
                                        break;
                                    }
                                }
                                catch (Exception e) {
                                }
                            }
                            if (scheduleActive) {
                                owner.statusTitle.setText("Schedule Active");
                                owner.statusDesc.setText("A daily schedule is currently locking the device");
                            } else {
                                owner.statusTitle.setText("Focus Mode Standby");
                                owner.statusDesc.setText("Waiting for next schedule or Quick Start");
                            }
                            owner.stopButton.setVisibility(View.GONE);
                        }
                    }
                    // Rows are rebuilt from the schedule list every time. With no schedules the
                    // container stays empty and the switch exits.
                    owner.schedulesContainer.removeAllViews();
                    if (owner.schedules.isEmpty()) break;
                    LayoutInflater inflater = LayoutInflater.from(owner.getContext());
                    for (FocusSchedule schedule : owner.schedules) {
                        View vRow = inflater.inflate(R.layout.item_focus_schedule, owner.schedulesContainer, false);
                        TextView tvTime = vRow.findViewById(R.id.txtScheduleTime);
                        TextView tvDays = vRow.findViewById(R.id.txtScheduleDays);
                        SwitchMaterial swScheduleStatus = vRow.findViewById(R.id.switchScheduleStatus);
                        TextView btnDeleteSchedule = vRow.findViewById(R.id.btnDeleteSchedule);
                        TextView btnEditSchedule = vRow.findViewById(R.id.btnEditSchedule);
                        tvTime.setText(schedule.getStartTime() + " - " + schedule.getEndTime());
                        StringBuilder daysStr = new StringBuilder();
                        // Days are listed in a fixed Sunday-first order whatever the map order:
                        // {Mon=true, Wed=true, Fri=false} reads "Mon, Wed". A null or all-false
                        // map shows "No days selected".
                        String[] dayNames = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
                        for (String d : dayNames) {
                            if (schedule.getDays() == null || !Boolean.TRUE.equals(schedule.getDays().get(d))) continue;
                            if (daysStr.length() > 0) {
                                daysStr.append(", ");
                            }
                            daysStr.append(d);
                        }
                        if (daysStr.length() == 0) {
                            daysStr.append("No days selected");
                        }
                        tvDays.setText(daysStr.toString());
                        // The checked state is set before the listener is attached, so filling in
                        // the row does not fire the listener.
                        swScheduleStatus.setChecked(schedule.isEnabled());
                        swScheduleStatus.setOnCheckedChangeListener(new FocusScheduleSwitchListener(owner, schedule));
                        // Delete and edit share one listener class, told apart by mode 0 and mode
                        // 1, and both are handed this schedule.
                        btnDeleteSchedule.setOnClickListener(new FocusScheduleClickListener(owner, schedule, 0));
                        btnEditSchedule.setOnClickListener(new FocusScheduleClickListener(owner, schedule, 1));
                        owner.schedulesContainer.addView(vRow);
                    }
                } else {
                    int defaultCode = FocusModeFragment.DEFAULT_CODE;
                    // With no policy node at all, writing the off state creates the node, so this
                    // listener fires again with data to draw.
                    owner.stopFocusMode();
                }
        }
    }

    /**
     * Read failures are ignored, and the screen keeps whatever it last drew.
     */
    @Override
    public final void onCancelled(DatabaseError error) {
    }
}
