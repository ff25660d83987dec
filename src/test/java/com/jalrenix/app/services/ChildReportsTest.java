package com.jalrenix.app.services;

import static com.jalrenix.app.activities.DashboardFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.google.firebase.auth.AccountStore;
import com.google.firebase.auth.FirebaseAuth;
import com.jalrenix.app.ChildPhone;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.activities.ChildDetailsActivity;
import com.jalrenix.app.activities.ParentSignedInActivity;
import com.jalrenix.app.kids.R;

import app.monitor.ActivityLogFragment;
import app.monitor.ContactsFragment;
import app.monitor.WellBeingReportsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * What the paired child's phone reports reaches the parent's cards: today's app use and
 * unlocks (the well-being sync the main service schedules) and the phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ChildReportsTest {
    private final ChildPhone phone = new ChildPhone();

    @After
    public void tearDown() {
        phone.stopMonitor();
    }

    @Test
    public void todaysAppUseAndUnlocksShowOnTheParentsCards() throws Exception {
        parentWithChild(true, System.currentTimeMillis());
        // The phone starts WorkManager with the app, in the app's own process, through the manifest's provider.
        phone.app.getApplicationInfo().processName = phone.app.getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.jalrenix.app.kids.androidx-startup");
        phone.install("com.fun.game", "Fun Game");
        phone.install("com.chat.app", "Chat");
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        long now = System.currentTimeMillis();
        long minute = Math.min(60_000L, (now - midnight.getTimeInMillis()) / 40);
        long t = now - 35 * minute;
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) phone.app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addEvent("android", t, UsageEvents.Event.KEYGUARD_HIDDEN);
        usage.addEvent("com.fun.game", t + minute, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("com.chat.app", t + 21 * minute, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("android", t + 26 * minute, UsageEvents.Event.KEYGUARD_SHOWN);
        usage.addEvent("android", t + 30 * minute, UsageEvents.Event.KEYGUARD_HIDDEN);
        usage.addEvent("com.fun.game", t + 31 * minute, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("com.fun.game", t + 33 * minute, UsageEvents.Event.MOVE_TO_BACKGROUND);
        long game = 22 * minute / 1000, chat = 5 * minute / 1000;
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));

        childPhone(() -> Long.valueOf(game + chat).equals(phone.read("wellbeingReports/daily/" + today + "/totalScreenTimeSeconds")));

        ParentSignedInActivity home = Robolectric.buildActivity(ParentSignedInActivity.class).setup().get();
        TextView cardTime = rows(home.childrenList).get(0).itemView.findViewById(R.id.txtAvgScreenTime);
        assertEquals((game + chat) / 3600 + "h " + (game + chat) % 3600 / 60 + "m", cardTime.getText().toString());
        WellBeingReportsFragment report = shown(openCard(R.id.cardWellBeing));
        assertEquals(report.formatDuration(game + chat), report.totalScreenTime.getText().toString());
        assertEquals("2", report.unlocksMetric.getText().toString());
        assertEquals(List.of("Fun Game", report.formatDuration(game), "Chat", report.formatDuration(chat)), texts(report.topAppsList));
        Calendar hour = Calendar.getInstance();
        hour.setTimeInMillis(t + 2 * minute);
        ViewGroup column = (ViewGroup) report.hourlyChart.getChildAt(hour.get(Calendar.HOUR_OF_DAY));
        assertTrue("no bar in the hour of use", ((ViewGroup) column.getChildAt(0)).getChildCount() > 1);
    }

    @Test
    public void thePhonesContactsShowInTheActivityLog() throws Exception {
        parentWithChild(true, System.currentTimeMillis());
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);

        childPhone(() -> phone.read("contacts") != null);

        ChildDetailsActivity dashboard = openCard(R.id.cardActivityLog);
        ActivityLogFragment log = shown(dashboard);
        ContactsFragment contacts = (ContactsFragment) log.getChildFragmentManager().findFragmentById(R.id.contactsContainer);
        assertEquals(List.of("CL", "Coach Lee", "+15550456", "G", "Grandma", "+15550123"), texts(contacts.contactsList));
    }

    /**
     * The dashboard's child signs in on its phone (as pairing signs it in) and its monitor service
     * starts, until what the phone reports is in; then the parent signs in again on theirs.
     */
    private void childPhone(BooleanSupplier reported) throws InterruptedException {
        phone.resetStatics().childId = CHILD_UID;
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithCustomToken(AccountStore.mintCustomToken(CHILD_UID, CHILD_EMAIL));
        phone.startMonitor();
        for (int i = 0; i < 500 && !reported.getAsBoolean(); i++) {
            Thread.sleep(20);
            TestWorld.idle();
        }
        assertTrue("the phone reported nothing", reported.getAsBoolean());
        phone.stopMonitor();
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(PARENT_EMAIL, "secret1");
        TestWorld.idle();
    }

    /** The phone's contacts, as the contacts provider answers a query of phone numbers. */
    public static final class PhoneContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] contact : new String[][]{{"Coach Lee", "+15550456"}, {"Grandma", "+15550123"}}) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[i]) ? contact[1] : contact[0];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
