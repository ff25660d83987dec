package com.jalrenix.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.Child;
import com.jalrenix.app.models.Parent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The parent's home screen: started as SplashNavigator / LoginActivity start it, for a
 * parent signed in through the Auth stand-in whose node SignUpActivity wrote; children are written
 * the way the child's sign-up and device write them.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentHomeTest {
    private static final String PARENT = "mom@example.com";
    private final Context ctx = ApplicationProvider.getApplicationContext();
    private DatabaseReference users;
    private String parentUid;

    @Before
    public void setUp() {
        TestWorld.reset();
        users = FirebaseDatabase.getInstance().getReference("users");
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(PARENT, "secret1");
        parentUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        users.child("parents").child(parentUid).setValue(new Parent("Mom", PARENT, "India", "+91 5550000"));
    }

    /** A child as sign-up writes it, then what its device reports (lastSync, presence). */
    private void writeChild(String uid, String name, String parentEmail, long lastSync) {
        Child child = new Child(name, name.toLowerCase() + "@example.com", parentEmail, "India", "+91 5551111");
        child.setAge("9");
        users.child("childs").child(uid).setValue(child);
        if (lastSync > 0) {
            users.child("childs").child(uid).child("lastSync").setValue(lastSync);
            users.child("childs").child(uid).child("isOnline").setValue(true);
        }
    }

    private ParentSignedInActivity startHome() {
        return start(new Intent(ctx, ParentSignedInActivity.class));
    }

    private static ParentSignedInActivity start(Intent intent) {
        ParentSignedInActivity home = Robolectric.buildActivity(ParentSignedInActivity.class, intent).setup().get();
        TestWorld.idle();
        layOut(home.childrenList);
        // The screens onCreate opens on a bare device (the notification-permission and full-screen
        // intent requests) are answered and left behind.
        while (shadowOf(home).getNextStartedActivity() != null) { }
        return home;
    }

    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    private static View card(ParentSignedInActivity home, int position) {
        layOut(home.childrenList);
        return home.childrenList.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Object read(String path) {
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { out[0] = s.getValue(); }
            @Override public void onCancelled(DatabaseError e) { }
        });
        TestWorld.idle();
        return out[0];
    }

    @Test
    public void parentSeesTheirChildrenWithStatusScreenTimeAndProfile() {
        long now = System.currentTimeMillis();
        writeChild("kidA", "Anna", PARENT, now - 5 * 60000L);
        writeChild("kidB", "Ben", PARENT, 0);
        writeChild("kidX", "Xavier", "other@example.com", now);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        users.child("childs/kidA/wellbeingReports/daily").child(today).child("totalScreenTimeSeconds").setValue(2 * 3600 + 15 * 60);

        ParentSignedInActivity home = startHome();

        assertEquals(View.GONE, home.shimmerContainer.getVisibility());
        assertEquals(View.VISIBLE, home.contentLayout.getVisibility());
        assertEquals("Mom", home.pendingTitle);
        assertEquals(View.GONE, home.noKidsLayout.getVisibility());
        assertEquals(2, home.adapter.getItemCount());
        View anna = card(home, 0);
        assertEquals("Anna", text(anna, R.id.txtChildName));
        assertEquals("Status: Online • Last sync: 5m ago", text(anna, R.id.txtChildStatus));
        assertEquals("2h 15m", text(anna, R.id.txtAvgScreenTime));
        View ben = card(home, 1);
        assertEquals("Ben", text(ben, R.id.txtChildName));
        assertEquals("Not yet logged in", text(ben, R.id.txtChildStatus));
        assertFalse(ben.findViewById(R.id.switchLockPhone).isEnabled());
    }

    @Test
    public void noChildrenShowsTheEmptyStateAndItsHelp() {
        ParentSignedInActivity home = startHome();

        assertEquals(View.VISIBLE, home.noKidsLayout.getVisibility());
        assertEquals(View.GONE, home.childrenList.getVisibility());
        home.findViewById(R.id.btnEmptyStateAddChild).performClick();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        TextView message = help.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().endsWith(": " + PARENT));
    }

    @Test
    public void pullToRefreshReloadsAndStopsTheSpinner() throws Exception {
        ParentSignedInActivity home = startHome();
        writeChild("kidA", "Anna", PARENT, System.currentTimeMillis());
        home.swipeRefresh.setRefreshing(true);

        // What SwipeRefreshLayout calls when the user pulls the list down.
        java.lang.reflect.Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(home.swipeRefresh)).onRefresh();
        TestWorld.idleFor(2000);

        assertFalse(home.swipeRefresh.isRefreshing());
        assertEquals(1, home.adapter.getItemCount());
    }

    @Test
    public void lockSwitchLocksNowAndUnlocks() {
        writeChild("kidA", "Anna", PARENT, System.currentTimeMillis());
        ParentSignedInActivity home = startHome();
        android.widget.Switch lockSwitch = card(home, 0).findViewById(R.id.switchLockPhone);

        lockSwitch.performClick();
        TestWorld.idle();
        DialogFragment lock = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("PhoneLockDialogFragment");
        lock.getView().findViewById(R.id.btnCancelLock).performClick();
        TestWorld.idle();
        assertFalse(((android.widget.Switch) card(home, 0).findViewById(R.id.switchLockPhone)).isChecked());
        assertNull(read("users/childs/kidA/screenLock"));

        card(home, 0).findViewById(R.id.switchLockPhone).performClick();
        TestWorld.idle();
        lock = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("PhoneLockDialogFragment");
        assertTrue(text(lock.getView(), R.id.txtLockBody).contains("Anna"));
        lock.getView().findViewById(R.id.btnLock).performClick();
        TestWorld.idle();

        Map<?, ?> screenLock = (Map<?, ?>) read("users/childs/kidA/screenLock");
        assertEquals(true, screenLock.get("locked"));
        assertEquals(0L, screenLock.get("startTimeMillis"));
        assertTrue(((android.widget.Switch) card(home, 0).findViewById(R.id.switchLockPhone)).isChecked());

        card(home, 0).findViewById(R.id.switchLockPhone).performClick();
        TestWorld.idle();
        assertEquals(false, ((Map<?, ?>) read("users/childs/kidA/screenLock")).get("locked"));
        assertEquals(ctx.getString(R.string.phone_unlocked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scheduledLockIsCheckedThenWrittenAndCanBeLiftedFromTheCard() {
        writeChild("kidA", "Anna", PARENT, System.currentTimeMillis());
        ParentSignedInActivity home = startHome();
        card(home, 0).findViewById(R.id.switchLockPhone).performClick();
        TestWorld.idle();
        DialogFragment lock = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("PhoneLockDialogFragment");
        View view = lock.getView();
        ((Spinner) view.findViewById(R.id.spinnerLockEntries)).setSelection(1);
        TestWorld.idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutLockTime).getVisibility());

        view.findViewById(R.id.btnLock).performClick();
        assertEquals("Please select a start time", ShadowToast.getTextOfLatestToast());

        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, -1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 2);
        pick(view.findViewById(R.id.txtStartTime), end);
        pick(view.findViewById(R.id.txtEndTime), start);
        view.findViewById(R.id.btnLock).performClick();
        assertEquals("End time must be precisely after start time", ShadowToast.getTextOfLatestToast());
        // The same minute picked for both ends is no lock period either.
        pick(view.findViewById(R.id.txtStartTime), start);
        pick(view.findViewById(R.id.txtEndTime), start);
        view.findViewById(R.id.btnLock).performClick();
        TestWorld.idle();
        assertNull(read("users/childs/kidA/screenLock"));

        pick(view.findViewById(R.id.txtStartTime), start);
        pick(view.findViewById(R.id.txtEndTime), end);
        view.findViewById(R.id.btnLock).performClick();
        TestWorld.idle();

        Map<?, ?> screenLock = (Map<?, ?>) read("users/childs/kidA/screenLock");
        assertEquals(true, screenLock.get("locked"));
        assertTrue((Long) screenLock.get("startTimeMillis") < System.currentTimeMillis());
        assertTrue((Long) screenLock.get("endTimeMillis") > System.currentTimeMillis());

        View icon = card(home, 0).findViewById(R.id.imgLockSchedule);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        AlertDialog schedule = (AlertDialog) ShadowDialog.getLatestDialog();
        schedule.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWorld.idle();
        assertFalse(schedule.isShowing());
        assertEquals(false, ((Map<?, ?>) read("users/childs/kidA/screenLock")).get("locked"));
    }

    /** Taps a time label of the lock dialog and answers its date then time picker. */
    private static void pick(View label, Calendar when) {
        label.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWorld.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWorld.idle();
    }

    @Test
    public void uninstallAndFactoryResetSwitchesWriteTheChildsFlags() {
        writeChild("kidA", "Anna", PARENT, System.currentTimeMillis());
        ParentSignedInActivity home = startHome();

        card(home, 0).findViewById(R.id.switchBlockUninstall).performClick();
        TestWorld.idle();
        assertEquals(false, read("users/childs/kidA/blockUninstall"));
        assertEquals("Action Required", text(card(home, 0), R.id.txtSafetyStatus));

        card(home, 0).findViewById(R.id.switchBlockFactoryReset).performClick();
        TestWorld.idle();
        assertEquals(false, read("users/childs/kidA/blockFactoryReset"));
        card(home, 0).findViewById(R.id.switchBlockFactoryReset).performClick();
        TestWorld.idle();
        assertEquals(true, read("users/childs/kidA/blockFactoryReset"));
    }

    @Test
    public void detailsButtonOpensTheChildsDashboard() {
        writeChild("kidA", "Anna", PARENT, System.currentTimeMillis());
        ParentSignedInActivity home = startHome();

        card(home, 0).findViewById(R.id.btnViewDetails).performClick();

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ChildDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("anna@example.com", next.getStringExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA"));
        assertEquals("Anna", next.getStringExtra("com.jalrenix.app.activities.CHILD_NAME_EXTRA"));
        assertEquals(PARENT, next.getStringExtra("com.jalrenix.app.activities.PARENT_EMAIL_EXTRA"));
    }

    @Test
    public void sosAlertOffersTheChildsRealTimeLocation() {
        writeChild("kidA", "Anna", PARENT, System.currentTimeMillis());
        // The intent SosFirebaseMessagingService's notification opens.
        Intent sos = new Intent(ctx, ParentSignedInActivity.class)
                .putExtra("SOS_CHILD_NAME", "Anna").putExtra("SOS_CHILD_EMAIL", "anna@example.com")
                .putExtra("SOS_LATITUDE", 51.5).putExtra("SOS_LONGITUDE", -0.12)
                .putExtra("SOS_TIMESTAMP", System.currentTimeMillis());
        ParentSignedInActivity home = start(sos);

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("51.50000, -0.12000"));
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestWorld.idle();

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ChildDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("location", next.getStringExtra("STARTING_TAB"));
        assertEquals("anna@example.com", next.getStringExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA"));
    }

    @Test
    public void addedChildGetsAnAccountAndNodeAndCanLogIn() {
        ParentSignedInActivity home = startHome();
        home.findViewById(R.id.fabAddChild).performClick();
        TestWorld.idle();
        DialogFragment add = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("AddChildDialog");
        View v = add.getView();
        v.findViewById(R.id.btnAddChildConfirm).performClick();
        assertEquals("Please enter a valid name",
                ((com.google.android.material.textfield.TextInputLayout) v.findViewById(R.id.layoutName)).getError().toString());

        type(v, R.id.txtAddChildName, "Cleo");
        type(v, R.id.txtAddChildEmail, "Cleo@Example.com ");
        type(v, R.id.txtAddChildPassword, "kidpass1");
        type(v, R.id.txtAddChildAge, "2");
        type(v, R.id.txtAddChildCountry, "India (+91)");
        type(v, R.id.txtAddChildPhone, "+91 5552222");
        v.findViewById(R.id.btnAddChildConfirm).performClick();
        assertEquals("Enter a valid age (3-60)",
                ((com.google.android.material.textfield.TextInputLayout) v.findViewById(R.id.layoutAge)).getError().toString());
        type(v, R.id.txtAddChildAge, "10");
        type(v, R.id.txtAddChildEmail, PARENT);
        v.findViewById(R.id.btnAddChildConfirm).performClick();
        TestWorld.idle();
        assertEquals("The email address is already in use by another account.", ShadowToast.getTextOfLatestToast());
        assertTrue(v.findViewById(R.id.btnAddChildConfirm).isEnabled());

        type(v, R.id.txtAddChildEmail, "Cleo@Example.com ");
        v.findViewById(R.id.btnAddChildConfirm).performClick();
        TestWorld.idle();

        assertEquals("Child account created successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(PARENT, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        String childUid = FirebaseAuth.getInstance(FirebaseApp.getInstance("Secondary")).getCurrentUser().getUid();
        Map<?, ?> node = (Map<?, ?>) read("users/childs/" + childUid);
        assertEquals("Cleo", node.get("name"));
        assertEquals(PARENT, node.get("parentEmail"));
        assertEquals(parentUid, node.get("parentUid"));
        assertEquals(true, read("users/parents/" + parentUid + "/childs/" + childUid));
        assertEquals(1, home.adapter.getItemCount());

        FirebaseAuth.getInstance().signOut();
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("cleo@example.com", "kidpass1").isSuccessful());
    }

    private static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }
}
