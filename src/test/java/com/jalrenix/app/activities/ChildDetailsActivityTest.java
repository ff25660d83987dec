package com.jalrenix.app.activities;

import static com.jalrenix.app.activities.DashboardFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.kids.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The child's dashboard and removing the child's device. */
@RunWith(RobolectricTestRunner.class)
public class ChildDetailsActivityTest {

    @Test
    public void dashboardShowsTheChildItsDeviceAndEachCardsStatus() {
        parentWithChild(true, System.currentTimeMillis());
        Map<String, Object> focus = new HashMap<>();
        focus.put("enabled", true);
        focus.put("startNowEndTime", System.currentTimeMillis() + 30 * 60_000L + 30_000L);
        child().child("focusModePolicy").setValue(focus);
        Map<String, Object> bedtime = new HashMap<>();
        bedtime.put("enabled", true);
        bedtime.put("startTime", "09:00 PM");
        bedtime.put("endTime", "06:30 AM");
        child().child("bedtimePolicy").setValue(bedtime);
        child().child("contentFilteringPolicy/presetMode").setValue("STRICT");

        ChildDetailsActivity activity = open();

        assertEquals("Sam's Device", activity.titleText.getText().toString());
        assertEquals("Sam", activity.nameText.getText().toString());
        assertEquals("Device: Online • Active now", activity.deviceStatusText.getText().toString());
        assertEquals("Active (30m left)", activity.focusModeStatusText.getText().toString());
        assertEquals("09:00 PM – 06:30 AM", activity.bedtimeStatusText.getText().toString());
        assertEquals("Strict Mode", activity.contentFilteringStatusText.getText().toString());
        assertEquals(1f, activity.appsCard.getAlpha(), 0f);

        // A card opens in the wrapper; Back returns to the dashboard without leaving it.
        activity.findViewById(R.id.cardSosHistory).performClick();
        TestWorld.idle();
        assertEquals(View.GONE, activity.dashboardLayout.getVisibility());
        assertEquals("SOS Alert History", activity.fragmentTitleText.getText().toString());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.dashboardLayout.getVisibility());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aChildThatNeverSyncedHasItsCardsLocked() {
        parentWithChild(false, 0L);

        ChildDetailsActivity activity = open();

        assertEquals(0.4f, activity.locationCard.getAlpha(), 0f);
        assertTrue(texts(activity.dashboardLayout).contains("Device: Offline • Never synced"));
        activity.locationCard.performClick();
        TestWorld.idle();
        assertEquals("Child has not logged in yet", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.dashboardLayout.getVisibility());
    }

    @Test
    public void aDeviceSilentForHalfAnHourRaisesTheOfflineNotice() {
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600_000L;
        parentWithChild(false, twoHoursAgo);

        ChildDetailsActivity activity = open();

        assertTrue(activity.deviceStatusText.getText().toString().startsWith("Device: Offline • Last sync: "));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(nm).getNotification(8899);
        assertNotNull(notice);
        assertEquals("child_offline", notice.getChannelId());
        assertEquals("\u26a0\ufe0f Sam's device is offline", shadowOf(notice).getContentTitle().toString());
        // A tap on the notice opens this child's dashboard.
        android.content.Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(CHILD_EMAIL, tap.getStringExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA"));
    }

    @Test
    public void aClosedDashboardNoLongerFollowsTheDevice() {
        parentWithChild(true, System.currentTimeMillis());
        ActivityController<ChildDetailsActivity> screen =
                Robolectric.buildActivity(ChildDetailsActivity.class, cardIntent()).setup();
        TestWorld.idle();
        ChildDetailsActivity activity = screen.get();
        screen.pause().stop().destroy();

        Map<String, Object> silent = new HashMap<>();
        silent.put("isOnline", false);
        silent.put("lastSync", System.currentTimeMillis() - 2 * 3600_000L);
        child().updateChildren(silent);
        TestWorld.idle();

        assertEquals("Device: Online • Active now", activity.deviceStatusText.getText().toString());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(8899));
    }

    @Test
    public void removingTheDeviceTurnsItsProtectionsOffAndDeletesTheChild() {
        parentWithChild(true, System.currentTimeMillis());
        child().child("blockUninstall").setValue(true);
        // What the child's device hears on its blockUninstall node.
        List<Object> heard = new ArrayList<>();
        child().child("blockUninstall").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                heard.add(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        ChildDetailsActivity activity = open();

        activity.findViewById(R.id.btnDeleteChildDevice).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View confirm = dialog.findViewById(R.id.btnConfirm);
        assertFalse(confirm.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.checkConfirmDelete)).setChecked(true);
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        TestWorld.idle();

        assertFalse(dialog.isShowing());
        assertNull(DashboardFixture.read(child(), Object.class));
        assertEquals(true, heard.get(0));
        assertTrue(heard.contains(false));
        assertEquals("Child device fully removed and unblocked.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
