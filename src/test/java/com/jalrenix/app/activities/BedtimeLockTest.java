package com.jalrenix.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalrenix.app.ChildPhone;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.services.MainForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The bedtime lock that the monitor service raises during the parent's bedtime,
 * with the phone's calls given through TelephonyManager's call state.
 */
@RunWith(RobolectricTestRunner.class)
public class BedtimeLockTest {

    private static final String MUM = "+1 555 0100";

    private final ChildPhone phone = new ChildPhone();
    private TelephonyManager telephony;

    @Before
    public void setUp() {
        TestWorld.reset();
        phone.resetStatics();
        telephony = (TelephonyManager) phone.app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        phone.signIn();
        phone.startMonitor();
    }

    @After
    public void tearDown() {
        phone.stopMonitor();
    }

    /** The parent's bedtime reaches the phone, which raises the lock; returns the lock screen built from that intent. */
    private ActivityController<BedtimeLockActivity> bedtime(boolean defaultServices, boolean disableCalls) {
        phone.child().child("bedtimePolicy").setValue(ChildPhone.bedtimeAroundNow(true, defaultServices, disableCalls, "Mum", MUM));
        TestWorld.idleFor(1000);
        assertTrue(MainForegroundService.serviceActive);
        Intent lock = phone.nextActivityOf(BedtimeLockActivity.class);
        assertNotNull(lock);
        return Robolectric.buildActivity(BedtimeLockActivity.class, lock).setup();
    }

    private static String text(BedtimeLockActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(BedtimeLockActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void bedtimeLocksThePhoneLetsTheChildTakeAParentsCallAndEndsWithTheWindow() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        BedtimeLockActivity activity = bedtime(true, false).get();
        assertEquals("It's bedtime", text(activity, R.id.txtBedtimeTitle));
        assertEquals("Your phone is resting until morning. Sleep well!", text(activity, R.id.txtBedtimeMessage));
        LinearLayout contacts = activity.findViewById(R.id.layoutEmergencyContacts);
        assertEquals("\uD83D\uDCDE Call Mum", ((TextView) contacts.getChildAt(0)).getText().toString());
        LinearLayout services = activity.findViewById(R.id.layoutDefaultServices);
        assertFalse(shown(activity, R.id.layoutDefaultServices));
        activity.findViewById(R.id.txtToggleServices).performClick();
        assertTrue(shown(activity, R.id.layoutDefaultServices));
        assertEquals("Emergency  \u2022  112", ((TextView) services.getChildAt(0)).getText().toString());

        // Mum calls: the lock offers to answer; answering steps aside for the call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, MUM);
        TestWorld.idle();
        assertTrue(shown(activity, R.id.layoutIncomingCall));
        assertEquals("Mum", text(activity, R.id.txtIncomingCaller));
        activity.findViewById(R.id.btnAnswerCall).performClick();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, MUM);
        TestWorld.idle();
        assertTrue(shown(activity, R.id.layoutCallSection));
        assertEquals("Mum", text(activity, R.id.txtCallName));
        assertEquals("Connected", text(activity, R.id.txtCallStatus));
        assertTrue(BedtimeLockActivity.grantActive);

        // The call ends: the lock comes back to the front.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, MUM);
        TestWorld.idleFor(3000);
        assertFalse(BedtimeLockActivity.grantActive);
        assertTrue(shown(activity, R.id.layoutBedtimeSection));
        assertFalse(shown(activity, R.id.layoutCallSection));
        assertNotNull(phone.nextActivityOf(BedtimeLockActivity.class));

        // The parent switches bedtime off: the lock closes within a minute.
        phone.child().child("bedtimePolicy").setValue(ChildPhone.bedtimeAroundNow(false, true, false, "Mum", MUM));
        TestWorld.idleFor(60000);
        assertFalse(MainForegroundService.serviceActive);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withCallsDisabledNoCallComesInButTheChildCanStillCallAParentOnAChosenSim() {
        BedtimeLockActivity activity = bedtime(false, true).get();
        assertFalse(shown(activity, R.id.txtToggleServices));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, MUM);
        TestWorld.idle();
        assertFalse(shown(activity, R.id.layoutIncomingCall));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, MUM);
        TestWorld.idleFor(3000);

        // A phone with two SIMs: the child taps "Call Mum" and picks the second SIM.
        shadowOf(phone.app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        TelecomManager telecom = (TelecomManager) phone.app.getSystemService(android.content.Context.TELECOM_SERVICE);
        PhoneAccountHandle[] sims = new PhoneAccountHandle[2];
        for (int i = 0; i < 2; i++) {
            sims[i] = new PhoneAccountHandle(new ComponentName(phone.app, "Sim"), "sim" + i);
            telecom.registerPhoneAccount(PhoneAccount.builder(sims[i], "SIM " + (i + 1))
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
        }
        ((LinearLayout) activity.findViewById(R.id.layoutEmergencyContacts)).getChildAt(0).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, choice.getListView().getCount());
        shadowOf(choice.getListView()).performItemClick(1);
        TestWorld.idle();
        assertEquals(sims[1], shadowOf(telecom).getLastOutgoingCall().extras
                .getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        assertEquals("Mum", text(activity, R.id.txtCallName));

        // Hung up before the call connected: the lock is back at once.
        activity.findViewById(R.id.btnEndCall).performClick();
        assertTrue(shown(activity, R.id.layoutBedtimeSection));
        assertFalse(BedtimeLockActivity.grantActive);
    }
}
