package com.jalrenix.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.jalrenix.app.ChildPhone;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.activities.BlockedAppActivity;
import com.jalrenix.app.models.ScreenLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The child's monitor service, started the way ChildSignedInActivity starts it, with the
 * parent's policy nodes written in the shape the parent's screens write them, and the phone's
 * foreground app and usage given through the device (UsageStatsManager events).
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

    private static final String GAME = "com.fun.game";

    private final ChildPhone phone = new ChildPhone();
    private final Application app = phone.app;
    private MainForegroundService service;
    private String childId;

    @Before
    public void setUp() {
        TestWorld.reset();
        phone.resetStatics();
    }

    @After
    public void tearDown() {
        phone.stopMonitor();
    }

    /** A paired, signed-in child whose phone has GAME installed, with the monitor service running. */
    private void startService() {
        phone.signIn();
        childId = phone.childId;
        phone.install(GAME, "Fun Game");
        service = phone.startMonitor();
    }

    private DatabaseReference child() {
        return phone.child();
    }

    private void install(String pkg, String label) {
        phone.install(pkg, label);
    }

    private void foreground(String pkg) {
        phone.foreground(pkg);
    }

    private Object read(String path) {
        return phone.read(path);
    }

    private Intent nextActivityOf(Class<?> type) {
        return phone.nextActivityOf(type);
    }

    private String gameRow() {
        return phone.appRow(GAME);
    }

    private static Map<String, Object> allDays() {
        Map<String, Object> days = new HashMap<>();
        for (String day : new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}) days.put(day, true);
        return days;
    }

    // ── Policy sync ───────────────────────────────────────────────────

    @Test
    public void parentPolicyNodesReachTheService() {
        startService();
        assertEquals(childId, service.childId);
        assertEquals(Boolean.TRUE, read("isOnline"));

        Map<String, Object> bedtime = new HashMap<>();
        bedtime.put("enabled", true);
        bedtime.put("startTime", "09:30 PM");
        bedtime.put("endTime", "06:45 AM");
        bedtime.put("days", allDays());
        List<Map<String, String>> contacts = new ArrayList<>();
        Map<String, String> mum = new HashMap<>();
        mum.put("name", "Mum");
        mum.put("phone", "+15550100");
        contacts.add(mum);
        bedtime.put("emergencyContacts", contacts);
        bedtime.put("includeDefaultServices", false);
        bedtime.put("disableIncomingCalls", true);
        child().child("bedtimePolicy").setValue(bedtime);

        Map<String, Object> categories = new HashMap<>();
        categories.put("gaming", true);
        categories.put("socialMedia", false);
        Map<String, Object> filtering = new HashMap<>();
        filtering.put("presetMode", "custom");
        filtering.put("categories", categories);
        child().child("contentFilteringPolicy").setValue(filtering);

        child().child("internetPaused").setValue(true);
        child().child("safeZones").push().setValue(new com.jalrenix.app.models.SafeZone(null, "School", 1.5, 2.5, 200));
        TestWorld.idle();

        assertTrue(service.bedtimeEnabled);
        assertEquals("09:30 PM", service.bedtimeStart);
        assertEquals("06:45 AM", MainForegroundService.lastBedtimeEnd);
        assertFalse(MainForegroundService.includeDefaultServicesStatic);
        assertTrue(MainForegroundService.disableIncomingCallsStatic);
        assertTrue(MainForegroundService.emergencyContactsJsonStatic.contains("+15550100"));
        assertEquals(Boolean.TRUE, service.categories.get("gaming"));
        assertEquals(1, service.safeZones.size());
        assertEquals("School", service.safeZones.get(0).getName());
        assertTrue(app.getSharedPreferences("com.jalrenix.app.cache", 0).getBoolean("internetPaused", false));
    }

    @Test
    public void aCancelledListenerIsReattachedAfterTheBackoff() throws Exception {
        startService();
        Field attachedField = MainForegroundService.class.getDeclaredField("attached");
        attachedField.setAccessible(true);
        SelfHealingValueListener healing = null;
        for (Object[] pair : (List<Object[]>) attachedField.get(service)) {
            if (pair[1] instanceof SelfHealingValueListener
                    && ((SettingsSyncListener) ((SelfHealingValueListener) pair[1]).delegate).kind == 4) {
                healing = (SelfHealingValueListener) pair[1];
            }
        }
        assertNotNull(healing);
        // The backend drops the listener and reports why (what a permission change does).
        healing.query.removeEventListener(healing);
        Constructor<DatabaseError> ctor = DatabaseError.class.getDeclaredConstructor(int.class, String.class);
        ctor.setAccessible(true);
        healing.onCancelled(ctor.newInstance(-3, "Permission denied"));
        assertTrue(service.settingsDirty);

        Map<String, Object> bedtime = new HashMap<>();
        bedtime.put("enabled", true);
        bedtime.put("startTime", "08:00 PM");
        bedtime.put("endTime", "07:00 AM");
        child().child("bedtimePolicy").setValue(bedtime);
        TestWorld.idleFor(1000);
        assertFalse(service.bedtimeEnabled);
        TestWorld.idleFor(1100);
        assertTrue(service.bedtimeEnabled);
        assertEquals("08:00 PM", service.bedtimeStart);
    }

    // ── Blocking and daily limits ─────────────────────────────────────

    @Test
    public void aBlockedAppShowsTheBlockPageUntilTheParentLiftsIt() {
        startService();
        String row = gameRow();
        Map<String, Object> block = new HashMap<>();
        block.put("blocked", true);
        child().child("apps").child(row).updateChildren(block);
        TestWorld.idle();

        foreground(GAME);
        TestWorld.idleFor(1000);
        Intent page = nextActivityOf(BlockedAppActivity.class);
        assertNotNull(page);
        ActivityController<BlockedAppActivity> pageController = Robolectric.buildActivity(BlockedAppActivity.class, page).setup();
        BlockedAppActivity activity = pageController.get();
        assertEquals("Fun Game", activity.appNameView.getText().toString());
        assertEquals("This app has been blocked by your parent.", activity.messageView.getText().toString());
        // Each showing counts into today's report; a second one within the minute waits for the batch.
        String count = "wellbeingReports/daily/" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())
                + "/blocked/totalBlockedCount";
        assertEquals(1L, read(count));
        Robolectric.buildActivity(BlockedAppActivity.class, page).setup();
        assertEquals(1L, read(count));
        TestWorld.idleFor(60000);
        assertEquals(2L, read(count));

        // The child asks for access; the request waits for the parent.
        activity.requestAccessButton.performClick();
        Map<?, ?> request = (Map<?, ?>) ((Map<?, ?>) read("appAccessRequests")).values().iterator().next();
        assertEquals("Fun Game", request.get("appName"));
        assertEquals("pending", request.get("status"));
        assertEquals("Request Sent \u2713", activity.requestAccessButton.getText().toString());

        block.put("blocked", false);
        child().child("apps").child(row).updateChildren(block);
        TestWorld.idle();
        assertTrue(activity.isFinishing());
        assertEquals("", service.blockedPackage);
    }

    @Test
    public void anAppOverItsDailyLimitShowsTimesUp() {
        startService();
        Map<String, Object> limit = new HashMap<>();
        limit.put("dailyLimitMinutes", 1);
        child().child("apps").child(gameRow()).updateChildren(limit);
        TestWorld.idle();

        foreground(GAME);
        TestWorld.idleFor(30000);
        assertNull(nextActivityOf(BlockedAppActivity.class));
        TestWorld.idleFor(31000);
        Intent page = nextActivityOf(BlockedAppActivity.class);
        assertNotNull(page);
        BlockedAppActivity activity = Robolectric.buildActivity(BlockedAppActivity.class, page).setup().get();
        assertEquals("Time's up for today!", activity.messageView.getText().toString());
        assertEquals("You've used 1m today. Come back tomorrow! \uD83D\uDE0A", activity.categoryView.getText().toString());
    }

    @Test
    public void anAppOfABlockedCategoryShowsTheCategoryPage() {
        phone.install("com.racing.cars", "Racing", android.content.pm.ApplicationInfo.CATEGORY_GAME);
        startService();
        Map<String, Object> categories = new HashMap<>();
        categories.put("gaming", true);
        child().child("contentFilteringPolicy").child("categories").setValue(categories);
        TestWorld.idle();

        foreground("com.racing.cars");
        TestWorld.idleFor(1000);
        Intent page = nextActivityOf(BlockedAppActivity.class);
        assertNotNull(page);
        BlockedAppActivity activity = Robolectric.buildActivity(BlockedAppActivity.class, page).setup().get();
        assertEquals("Gaming Paused \uD83C\uDFAE", activity.appNameView.getText().toString());
        assertEquals("Category: Gaming", activity.categoryView.getText().toString());
    }

    // ── Focus mode and the parent's screen lock ───────────────────────

    @Test
    public void focusBlocksOtherAppsUntilTheParentStopsIt() {
        startService();
        Map<String, Object> focus = new HashMap<>();
        focus.put("enabled", true);
        focus.put("startNowEndTime", System.currentTimeMillis() + 30 * 60000L);
        child().child("focusModePolicy").updateChildren(focus);
        TestWorld.idle();
        assertTrue(service.isFocusActive());

        foreground(GAME);
        TestWorld.idleFor(1000);
        Intent page = nextActivityOf(BlockedAppActivity.class);
        assertNotNull(page);
        BlockedAppActivity activity = Robolectric.buildActivity(BlockedAppActivity.class, page).setup().get();
        assertEquals("Focus Time Active", activity.appNameView.getText().toString());
        assertTrue(activity.messageView.getText().toString().matches("(?s).*\\n29m \\d+s left of focus time"));

        focus.put("enabled", false);
        focus.put("startNowEndTime", 0);
        child().child("focusModePolicy").updateChildren(focus);
        TestWorld.idle();
        assertFalse(service.isFocusActive());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theParentsScreenLockLocksThePhoneAndTheUnlockReleasesIt() throws Exception {
        startService();
        android.app.admin.DevicePolicyManager dpm = (android.app.admin.DevicePolicyManager)
                app.getSystemService(Application.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, com.jalrenix.app.broadcasts.AdminReceiver.class));
        android.app.KeyguardManager keyguard = (android.app.KeyguardManager) app.getSystemService(Application.KEYGUARD_SERVICE);

        // ParentSignedInActivity writes the lock as a ScreenLock bean (0, 0 = locked now, no end).
        child().child("screenLock").setValue(new ScreenLock(0L, 0L, true));
        TestWorld.idle();
        assertTrue(com.jalrenix.app.utils.ParentalControlUtils.isScreenLocked(app));
        assertTrue(com.jalrenix.app.utils.BootLockGuard.active);
        assertTrue(keyguard.isKeyguardLocked());

        child().child("screenLock").setValue(new ScreenLock(0L, 0L, false));
        TestWorld.idle();
        assertFalse(com.jalrenix.app.utils.ParentalControlUtils.isScreenLocked(app));
        assertFalse(com.jalrenix.app.utils.BootLockGuard.active);

        // A lock scheduled to start in two seconds (ParentSignedInActivity.scheduleLock) starts when its window opens.
        long start = System.currentTimeMillis() + 2000L;
        child().child("screenLock").setValue(new ScreenLock(start, start + 3600_000L, true));
        TestWorld.idleFor(1000);
        assertFalse(com.jalrenix.app.utils.BootLockGuard.active);
        Thread.sleep(Math.max(0L, start - System.currentTimeMillis()) + 50L);
        TestWorld.idleFor(1000);
        assertTrue(com.jalrenix.app.utils.BootLockGuard.active);
    }

    @Test
    public void aLockFoundAtStartIsConfirmedOverRestAndThenLocks() throws Exception {
        // The parent locked the phone while the service was not running; its cache says released.
        phone.signIn();
        childId = phone.childId;
        child().child("screenLock").setValue(new ScreenLock(0L, 0L, true));
        service = phone.startMonitor();
        // The first event is not trusted: the authoritative pull reads the node from the server.
        for (int i = 0; i < 250 && !com.jalrenix.app.utils.BootLockGuard.active; i++) {
            Thread.sleep(20);
            TestWorld.idle();
        }
        assertTrue(com.jalrenix.app.utils.BootLockGuard.active);
        assertTrue(com.jalrenix.app.utils.ParentalControlUtils.isScreenLocked(app));
    }

    // ── Ringing the phone ─────────────────────────────────────────────

    @Test
    public void theParentsRingRingsUntilStoppedAndStopsByItselfAfter30s() throws Exception {
        startService();
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        child().child("remoteRing").setValue(true);
        TestWorld.idle();
        android.app.Notification ring = shadowOf(nm).getNotification(7799);
        assertNotNull(ring);
        assertEquals("\ud83d\udcf3 Ringing from Parent", String.valueOf(ring.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));

        ring.actions[0].actionIntent.send();
        TestWorld.idle();
        assertNull(shadowOf(nm).getNotification(7799));
        assertEquals(Boolean.FALSE, read("remoteRing"));

        child().child("remoteRing").setValue(true);
        TestWorld.idle();
        assertNotNull(shadowOf(nm).getNotification(7799));
        TestWorld.idleFor(30000);
        assertNull(shadowOf(nm).getNotification(7799));
        assertEquals(Boolean.FALSE, read("remoteRing"));
    }

    // ── Safe YouTube ──────────────────────────────────────────────────

    private static final String YOUTUBE = "com.google.android.youtube";

    private void window(UninstallProtectionService a11y, String pkg, String cls) {
        android.view.accessibility.AccessibilityEvent event = android.view.accessibility.AccessibilityEvent.obtain(
                android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        a11y.onAccessibilityEvent(event);
    }

    @Test
    public void safeYouTubeScreensSearchesAndEnforcesTheDailyLimit() {
        install(YOUTUBE, "YouTube");
        startService();
        UninstallProtectionService a11y = Robolectric.buildService(UninstallProtectionService.class).create().get();
        a11y.onServiceConnected();
        Map<String, Object> advanced = new HashMap<>();
        advanced.put("safeSearch", true);
        advanced.put("youtubeRestrictedMode", true);
        Map<String, Object> filtering = new HashMap<>();
        filtering.put("presetMode", "custom");
        filtering.put("advancedSafety", advanced);
        child().child("contentFilteringPolicy").setValue(filtering);
        String row = phone.appRow(YOUTUBE);
        Map<String, Object> limit = new HashMap<>();
        limit.put("dailyLimitMinutes", 1);
        child().child("apps").child(row).updateChildren(limit);
        TestWorld.idle();

        window(a11y, YOUTUBE, "com.google.android.youtube.HomeActivity");
        Intent safe = nextActivityOf(com.jalrenix.app.activities.YouTubeBlockedActivity.class);
        assertNotNull(safe);
        ActivityController<com.jalrenix.app.activities.YouTubeBlockedActivity> screen =
                Robolectric.buildActivity(com.jalrenix.app.activities.YouTubeBlockedActivity.class, safe).setup();
        window(a11y, app.getPackageName(), com.jalrenix.app.activities.YouTubeBlockedActivity.class.getName());
        android.webkit.WebView web = screen.get().webView;
        assertEquals("https://m.youtube.com/results?search_query=kids+videos", shadowOf(web).getLastLoadedUrl());

        // The page navigates to a search: a blocked one shows the blocked page, and each is logged.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://m.youtube.com/results?search_query=Hot+Dance");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Let's Try Something Better!"));
        Object timeline = null;
        for (int i = 0; i < 50 && timeline == null; i++) {
            TestWorld.idleFor(100);
            timeline = read("searchTimeline");
        }
        assertNotNull(timeline);
        assertEquals("hot dance", ((Map<?, ?>) ((Map<?, ?>) timeline).values().iterator().next()).get("query"));
        // A search that only the keyword file (toxic_keywords.json) lists is refused as well: never loaded.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://m.youtube.com/results?search_query=online+casino");
        assertFalse(shadowOf(web).getLastLoadedUrl().contains("casino"));
        // A percent sign typed into the search does not carry a blocked phrase past the check.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://m.youtube.com/results?search_query=100%25+online+casino");
        assertFalse(shadowOf(web).getLastLoadedUrl().contains("casino"));

        // Each second on the screen counts toward YouTube's daily limit; at the limit the block page takes over.
        TestWorld.idleFor(61000);
        assertTrue(screen.get().isFinishing());
        Intent page = nextActivityOf(BlockedAppActivity.class);
        assertNotNull(page);
        BlockedAppActivity blocked = Robolectric.buildActivity(BlockedAppActivity.class, page).setup().get();
        assertEquals("YouTube", blocked.appNameView.getText().toString());
        assertEquals("Time's up for today!", blocked.messageView.getText().toString());
    }
}
