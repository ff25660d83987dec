package app.monitor;

import static com.jalrenix.app.activities.DashboardFixture.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.FocusSchedule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Focus mode started now for a time, calls allowed, and daily schedules. */
@RunWith(RobolectricTestRunner.class)
public class FocusModeFragmentTest {

    private FocusModeFragment fragment;

    @Before
    public void openFocusMode() {
        parentWithChild(true, System.currentTimeMillis());
        fragment = shown(openCard(R.id.cardFocusMode));
    }

    @Test
    public void focusStartsForAnHourAndStops() {
        assertEquals("Focus Mode is Off", fragment.statusTitle.getText().toString());
        assertEquals(false, read(policy().child("enabled"), Boolean.class));

        long before = System.currentTimeMillis();
        fragment.btn1Hour.performClick();
        TestWorld.idle();

        long end = read(policy().child("startNowEndTime"), Long.class);
        assertTrue(end >= before + 3600_000L && end <= System.currentTimeMillis() + 3600_000L);
        assertEquals(true, read(policy().child("enabled"), Boolean.class));
        assertEquals("Focus Mode Active", fragment.statusTitle.getText().toString());
        assertTrue(fragment.masterToggle.isChecked());
        assertEquals(View.VISIBLE, fragment.stopButton.getVisibility());

        fragment.stopButton.performClick();
        TestWorld.idle();
        assertEquals(false, read(policy().child("enabled"), Boolean.class));
        assertEquals(Long.valueOf(0L), read(policy().child("startNowEndTime"), Long.class));
        assertEquals("Focus Mode is Off", fragment.statusTitle.getText().toString());
    }

    @Test
    public void callsAreShownAllowedUntilTheParentBlocksThem() {
        // The child's device allows calls while the policy says nothing about them.
        assertTrue(fragment.allowCallsToggle.isChecked());

        press(fragment.allowCallsToggle);
        TestWorld.idle();

        assertEquals(false, read(policy().child("allowCalls"), Boolean.class));
        assertFalse(fragment.allowCallsToggle.isChecked());
    }

    @Test
    public void aScheduleIsAddedSwitchedOffAndDeleted() {
        fragment.addScheduleButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("08:00 AM", ((TextView) dialog.findViewById(R.id.txtStartTime)).getText().toString());
        dialog.findViewById(R.id.btnEndTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(16, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.findViewById(R.id.btnMon).performClick();
        dialog.findViewById(R.id.btnWed).performClick();
        dialog.findViewById(R.id.btnWed).performClick();
        dialog.findViewById(R.id.btnFri).performClick();
        dialog.findViewById(R.id.btnSaveSchedule).performClick();
        TestWorld.idle();

        assertFalse(dialog.isShowing());
        DataSnapshot schedules = snapshot(policy().child("schedules"));
        assertEquals(1, schedules.getChildrenCount());
        DataSnapshot stored = schedules.getChildren().iterator().next();
        FocusSchedule schedule = stored.getValue(FocusSchedule.class);
        assertEquals("08:00 AM", schedule.getStartTime());
        assertEquals("04:15 PM", schedule.getEndTime());
        assertTrue(schedule.isEnabled());
        assertEquals(Map.of("Mon", true, "Wed", false, "Fri", true), schedule.getDays());
        View row = fragment.schedulesContainer.getChildAt(0);
        assertEquals("08:00 AM - 04:15 PM", ((TextView) row.findViewById(R.id.txtScheduleTime)).getText().toString());
        assertEquals("Mon, Fri", ((TextView) row.findViewById(R.id.txtScheduleDays)).getText().toString());

        press(row.findViewById(R.id.switchScheduleStatus));
        TestWorld.idle();
        assertEquals(false, read(stored.getRef().child("enabled"), Boolean.class));

        fragment.schedulesContainer.getChildAt(0).findViewById(R.id.btnDeleteSchedule).performClick();
        TestWorld.idle();
        assertFalse(snapshot(policy().child("schedules")).exists());
        assertEquals(0, fragment.schedulesContainer.getChildCount());
    }

    /** A user's tap on a switch (pressed while it toggles). */
    private static void press(View toggle) {
        toggle.setPressed(true);
        ((CompoundButton) toggle).toggle();
        toggle.setPressed(false);
    }

    private static com.google.firebase.database.DatabaseReference policy() {
        return child().child("focusModePolicy");
    }
}
