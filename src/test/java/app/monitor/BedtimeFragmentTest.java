package app.monitor;

import static com.jalrenix.app.activities.DashboardFixture.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.kids.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The bedtime policy, written as the child's device reads it. */
@RunWith(RobolectricTestRunner.class)
public class BedtimeFragmentTest {

    private BedtimeFragment fragment;

    @Before
    public void openBedtime() {
        parentWithChild(true, System.currentTimeMillis());
        fragment = shown(openCard(R.id.cardBedtime));
    }

    @Test
    public void thePolicyIsEditedAndSavedInTheShapeTheChildReads() {
        addContact("Mom", "+15550100");
        fragment.switchBedtime.setChecked(true);
        TestWorld.idle();
        assertEquals(View.VISIBLE, fragment.layoutScheduleSection.getVisibility());

        fragment.txtStartTime.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(21, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        fragment.txtEndTime.performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        fragment.daySat.performClick();
        fragment.switchDefaultServices.setChecked(true);
        fragment.switchDisableCalls.setChecked(true);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("⚠️ Disable Incoming Calls?", shadowTitle(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWorld.idle();

        DataSnapshot policy = policy();
        assertEquals(true, policy.child("enabled").getValue(Boolean.class));
        assertEquals("09:30 PM", policy.child("startTime").getValue(String.class));
        assertEquals("06:45 AM", policy.child("endTime").getValue(String.class));
        assertEquals(false, policy.child("days/Sat").getValue(Boolean.class));
        assertEquals(true, policy.child("days/Mon").getValue(Boolean.class));
        assertEquals("Mom", policy.child("emergencyContacts/0/name").getValue(String.class));
        assertEquals("+15550100", policy.child("emergencyContacts/0/phone").getValue(String.class));
        assertEquals(true, policy.child("includeDefaultServices").getValue(Boolean.class));
        assertEquals(true, policy.child("disableIncomingCalls").getValue(Boolean.class));
        // The screen is redrawn from the stored policy.
        assertEquals("09:30 PM", fragment.txtStartTime.getText().toString());
        assertTrue(fragment.switchDisableCalls.isChecked());
        assertTrue(texts(fragment.layoutContactsList).contains("+15550100"));
    }

    @Test
    public void noFeatureTurnsOnWithoutAnEmergencyContact() {
        fragment.switchBedtime.setChecked(true);
        TestWorld.idle();

        assertFalse(fragment.switchBedtime.isChecked());
        assertEquals("Add Emergency Contact First", shadowTitle(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(policy().child("enabled").getValue());

        fragment.btnAddContact.performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) add.findViewById(R.id.editContactName)).setText("Dad");
        add.findViewById(R.id.btnSaveContact).performClick();
        assertTrue(add.isShowing());
        assertNull(policy().child("emergencyContacts").getValue());
    }

    @Test
    public void removingTheLastContactTurnsBedtimeOff() {
        addContact("Mom", "+15550100");
        fragment.switchBedtime.setChecked(true);
        TestWorld.idle();

        // The row's remove mark (✕).
        ((android.view.ViewGroup) fragment.layoutContactsList.getChildAt(0)).getChildAt(1).performClick();
        TestWorld.idle();

        DataSnapshot policy = policy();
        assertEquals(false, policy.child("enabled").getValue(Boolean.class));
        assertFalse(policy.child("emergencyContacts").exists());
        assertFalse(fragment.switchBedtime.isChecked());
        assertEquals("Emergency Contacts Removed", shadowTitle(ShadowAlertDialog.getLatestAlertDialog()));
    }

    private void addContact(String name, String phone) {
        fragment.btnAddContact.performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) add.findViewById(R.id.editContactName)).setText(name);
        ((TextView) add.findViewById(R.id.editContactPhone)).setText(phone);
        add.findViewById(R.id.btnSaveContact).performClick();
        TestWorld.idle();
        assertFalse(add.isShowing());
    }

    private static String shadowTitle(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
    }

    /** users/childs/<uid>/bedtimePolicy as SettingsSyncListener receives it. */
    private static DataSnapshot policy() {
        return snapshot(child().child("bedtimePolicy"));
    }
}
