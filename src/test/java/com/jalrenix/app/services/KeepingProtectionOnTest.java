package com.jalrenix.app.services;

import static com.jalrenix.app.services.PairedChild.read;
import static com.jalrenix.app.services.PairedChild.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.UserManager;
import android.provider.Settings;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrenix.app.TestWorld;
import com.jalrenix.app.activities.BlockedAppActivity;
import com.jalrenix.app.activities.DeviceOwnerDebugActivity;
import com.jalrenix.app.activities.GpsEnforcerActivity;
import com.jalrenix.app.activities.GpsRequiredActivity;
import com.jalrenix.app.activities.SettingsActivity;
import com.jalrenix.app.broadcasts.AdminReceiver;
import com.jalrenix.app.broadcasts.HeartbeatAlarmReceiver;
import com.jalrenix.app.activities.UpdateRequiredActivity;
import com.jalrenix.app.utils.AccessibilityHelper;
import com.jalrenix.app.utils.AppUpdateManager;
import com.jalrenix.app.kids.R;

import app.dialogs.PasswordValidationDialog;
import app.security.PinOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

/**
 * Keeping protection on, on a paired child's phone: uninstall and settings protection by
 * the accessibility service, device admin, the self-checks, the split-screen guards, location and
 * the update gate. Accessibility events, windows, admin state and location are given the way the
 * system gives them, through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepingProtectionOnTest {
    private Application app;

    @Before
    public void setUp() {
        TestWorld.reset();
        // The overlay's static state outlives a test (Robolectric restarts the clock, not the class).
        PinOverlay.overlayView = null;
        PinOverlay.showing = false;
        PinOverlay.lastShownAt = 0;
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = PairedChild.pair();
    }

    @After
    public void tearDown() {
        PairedChild.tearDown();
    }

    @Test
    public void uninstallScreenIsSentHomeAndCoveredUntilTheParentsPin() {
        set("settingsPin", "2468");
        PairedChild.startMain();
        ShadowSettings.setCanDrawOverlays(true);
        UninstallProtectionService a11y = PairedChild.connectAccessibility();

        a11y.onAccessibilityEvent(windowEvent("com.google.android.packageinstaller",
                "com.android.packageinstaller.UninstallerActivity", "Do you want to uninstall " + app.getString(R.string.app_name) + "?"));
        TestWorld.idle();
        assertEquals(AccessibilityService.GLOBAL_ACTION_HOME, (int) shadowOf(a11y).getGlobalActionsPerformed().get(0));
        View overlay = PinOverlay.overlayView;
        assertNotNull(overlay);
        assertTrue(windowViews().contains(overlay));

        ((EditText) overlay.findViewById(R.id.pinOverlayPassword)).setText("1111");
        overlay.findViewById(R.id.pinOverlayVerify).performClick();
        TestWorld.idle();
        assertTrue(((TextView) overlay.findViewById(R.id.pinErrorText)).getText().toString().contains("Wrong PIN"));
        ((EditText) overlay.findViewById(R.id.pinOverlayPassword)).setText("2468");
        overlay.findViewById(R.id.pinOverlayVerify).performClick();
        TestWorld.idle();
        assertNull(PinOverlay.overlayView);
        assertFalse(windowViews().contains(overlay));
    }

    @Test
    public void vpnConsentDialogIsCoveredOnceTheChildIsSetUp() throws Exception {
        PairedChild.startMain();
        ShadowSettings.setCanDrawOverlays(true);
        UninstallProtectionService a11y = PairedChild.connectAccessibility();
        AccessibilityNodeInfo dialog = AccessibilityNodeInfo.obtain();
        dialog.setPackageName("com.android.vpndialogs");
        shadowOf(a11y).setRootInActiveWindow(dialog);
        a11y.onAccessibilityEvent(windowEvent("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog", "Connection request"));
        // The service reads the wall clock (real time here), the looper its own clock: both pass.
        Thread.sleep(1000);
        TestWorld.idleFor(1000);
        assertNotNull(PinOverlay.overlayView);
        assertEquals(app.getString(R.string.vpn_consent_blocked_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockedAppIsCoveredUntilItsBlockScreenHasFocus() {
        set("contentFilteringPolicy/categories/shortVideoApps", true);
        PairedChild.startMain();
        UninstallProtectionService a11y = PairedChild.connectAccessibility();
        a11y.onAccessibilityEvent(windowEvent("com.zhiliaoapp.musically", "com.ss.android.ugc.aweme.main.MainActivity", "TikTok"));
        TestWorld.idle();
        View cover = windowViews().get(windowViews().size() - 1);
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                ((WindowManager.LayoutParams) cover.getLayoutParams()).type);

        Intent blockScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(BlockedAppActivity.class.getName(), blockScreen.getComponent().getClassName());
        Robolectric.buildActivity(BlockedAppActivity.class, blockScreen).setup().windowFocusChanged(true);
        TestWorld.idleFor(50);
        assertFalse(windowViews().contains(cover));
        // Without a block screen reporting, the failsafe takes the cover down after 4 s.
        a11y.onAccessibilityEvent(windowEvent("com.zhiliaoapp.musically", "com.ss.android.ugc.aweme.main.MainActivity", "TikTok"));
        TestWorld.idle();
        cover = windowViews().get(windowViews().size() - 1);
        TestWorld.idleFor(3900);
        assertTrue(windowViews().contains(cover));
        TestWorld.idleFor(100);
        assertFalse(windowViews().contains(cover));
    }

    @Test
    public void deviceAdminGoingOnAndOffIsReportedToTheParent() {
        set("email", "kid@example.com");
        shadowOf(dpm()).setActiveAdmin(admin());
        new AdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        TestWorld.idle();
        assertEquals(Boolean.FALSE, read("appDeleted"));

        assertTrue(new AdminReceiver().onDisableRequested(app, new Intent()).toString().contains("parent will be told"));
        dpm().removeActiveAdmin(admin());
        new AdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        TestWorld.idle();
        assertEquals(Boolean.TRUE, read("appDeleted"));
        assertEquals("device_admin_disabled", firstAlert().get("type"));
    }

    @Test
    public void deviceOwnerLayersAreReleasedOnlyAfterThePinAndTheScreenLock() {
        set("settingsPin", "2468");
        PairedChild.startMain();
        shadowOf(dpm()).setActiveAdmin(admin());
        shadowOf(dpm()).setDeviceOwner(admin());
        dpm().setUninstallBlocked(admin(), app.getPackageName(), true);
        dpm().addUserRestriction(admin(), UserManager.DISALLOW_SAFE_BOOT);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.btnRemoveApp).performClick();
        enterPin(settings, "REMOVE_APP_PIN");
        ShadowActivity.IntentForResult approval = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(4712, approval.requestCode);
        assertTrue(dpm().isUninstallBlocked(admin(), app.getPackageName()));
        // The phone's own screen lock is confirmed: the owner layers are released and the uninstaller opens.
        shadowOf(settings).receiveResult(approval.intent, Activity.RESULT_OK, null);
        TestWorld.idle();
        assertFalse(dpm().isUninstallBlocked(admin(), app.getPackageName()));
        assertFalse(dpm().getUserRestrictions(admin()).getBoolean(UserManager.DISALLOW_SAFE_BOOT));
        assertEquals(Intent.ACTION_DELETE, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void parentsPinOpensAShortRemovalWindowAndReArmsAdminAfterwards() {
        set("settingsPin", "2468");
        set("email", "kid@example.com");
        PairedChild.startMain();
        shadowOf(dpm()).setActiveAdmin(admin());
        UninstallProtectionService a11y = PairedChild.connectAccessibility();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();

        settings.findViewById(R.id.btnRemoveApp).performClick();
        enterPin(settings, "REMOVE_APP_PIN");
        settings.removeAppDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWorld.idle();
        assertTrue(app.getSharedPreferences("AppPrefs", 0).getLong("inAppRemovalUntil", 0) > System.currentTimeMillis());
        assertFalse(dpm().isAdminActive(admin()));
        assertEquals("protection_removed", firstAlert().get("type"));
        ShadowActivity.IntentForResult uninstall = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, uninstall.intent.getAction());
        // Within the window the system uninstaller is not covered.
        a11y.onAccessibilityEvent(windowEvent("com.google.android.packageinstaller",
                "com.android.packageinstaller.UninstallerActivity", "Do you want to uninstall " + app.getString(R.string.app_name) + "?"));
        assertTrue(shadowOf(a11y).getGlobalActionsPerformed().isEmpty());

        // The uninstall is cancelled: protection is back and the parent is offered to re-arm admin.
        shadowOf(settings).receiveResult(uninstall.intent, Activity.RESULT_CANCELED, null);
        TestWorld.idle();
        assertTrue(app.getSharedPreferences("AppPrefs", 0).getBoolean("blockUninstall", false));
        settings.rearmDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWorld.idle();
        enterPin(settings, "ADMIN_REARM_PIN");
        ShadowActivity.IntentForResult activation = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, activation.intent.getAction());
        // The activation screen covers the settings screen, which the system stops (and destroys if it finished).
        controller.pause().stop();
        if (settings.isFinishing()) {
            controller.destroy();
        }
        // The uninstall guard lets this one activation screen through while the pass lasts.
        String text = "Activate " + app.getString(R.string.app_name) + "?";
        a11y.onAccessibilityEvent(windowEvent("com.android.settings", "com.android.settings.DeviceAdminAdd", text));
        assertTrue(shadowOf(a11y).getGlobalActionsPerformed().isEmpty());
        TestWorld.idleFor(46000);
        a11y.onAccessibilityEvent(windowEvent("com.android.settings", "com.android.settings.DeviceAdminAdd", text));
        assertEquals(AccessibilityService.GLOBAL_ACTION_HOME, (int) shadowOf(a11y).getGlobalActionsPerformed().get(0));
    }

    @Test
    public void lostProtectionsAreReportedAndPromptedWithoutRepeats() throws Exception {
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        notifications.setNotificationsEnabled(false);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        settingsPage("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS");
        PairedChild.startMain();
        selfCheckRuns(32000);
        Map<?, ?> status = (Map<?, ?>) read("tamperStatus");
        assertEquals(Boolean.FALSE, status.get("accessibilityConnected"));
        assertEquals(Boolean.FALSE, status.get("notificationsEnabled"));
        assertEquals(Boolean.FALSE, status.get("usageAccessGranted"));
        assertEquals(Boolean.FALSE, status.get("overlayGranted"));
        assertEquals(Boolean.FALSE, status.get("mediaControlGranted"));
        assertEquals(Boolean.TRUE, status.get("screenLockSecure"));
        assertTrue(alertTypes().containsAll(Arrays.asList("accessibility_disabled", "notifications_disabled",
                "usage_access_revoked", "overlay_revoked")));
        assertEquals(Boolean.FALSE, ((Map<?, ?>) read("enforcementHealth")).get("accessibilityRunning"));
        // Only the most urgent repair is prompted: accessibility.
        assertNotNull(notifications.getNotification(7301));
        assertNull(notifications.getNotification(7303));

        // A minute later it is not prompted again, and the screen lock just removed is alerted.
        app.getSystemService(NotificationManager.class).cancel(7301);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        selfCheckRuns(60000);
        assertNull(notifications.getNotification(7301));
        assertTrue(alertTypes().contains("screen_lock_removed"));
        assertEquals(Boolean.FALSE, ((Map<?, ?>) read("tamperStatus")).get("screenLockSecure"));

        // Accessibility back on: reported, and the next repair (notification access) is prompted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services",
                app.getPackageName() + "/" + UninstallProtectionService.class.getName());
        PairedChild.connectAccessibility();
        selfCheckRuns(60000);
        assertEquals(Boolean.TRUE, ((Map<?, ?>) read("tamperStatus")).get("accessibilityConnected"));
        assertNotNull(notifications.getNotification(7303));
    }

    @Test
    public void heartbeatAlarmBringsTheServicesBackAndBeats() {
        HeartbeatAlarmReceiver.scheduleNextAlarm(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm fires: the system delivers its broadcast.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new HeartbeatAlarmReceiver().onReceive(app, fired);
        TestWorld.idle();
        assertNotNull(PairedChild.lastStartedOrNull(MainForegroundService.class));
        assertEquals("alarm", read("lastHeartbeatSource"));
        assertEquals(Boolean.TRUE, read("isOnline"));
        assertTrue(alarms.getNextScheduledAlarm().triggerAtTime >= System.currentTimeMillis() + 14 * 60 * 1000L);
    }

    @Test
    public void blockScreenPushedIntoSplitScreenIsBroughtBackFullScreen() {
        set("contentFilteringPolicy/categories/shortVideoApps", true);
        PairedChild.startMain();
        UninstallProtectionService a11y = PairedChild.connectAccessibility();
        a11y.onAccessibilityEvent(windowEvent("com.zhiliaoapp.musically", "com.ss.android.ugc.aweme.main.MainActivity", "TikTok"));
        TestWorld.idle();
        BlockedAppActivity screen = Robolectric.buildActivity(BlockedAppActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        // The child drags the block screen into split screen beside another app.
        shadowOf(screen).setInMultiWindowMode(true);
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        shadowOf(a11y).setWindows(Arrays.asList(window(app.getPackageName(), new Rect(0, 0, w, h / 2)),
                window("com.example.chat", new Rect(0, h / 2, w, h))));
        screen.onMultiWindowModeChanged(true, screen.getResources().getConfiguration());
        TestWorld.idle();
        assertEquals(1, fullScreenRelaunches());
        // Still split: two more escalating attempts (the last one restarts the task), then it gives up.
        TestWorld.idleFor(800);
        assertEquals(1, fullScreenRelaunches());
        // Meanwhile the app beside it is covered.
        TestWorld.idleFor(200);
        View cover = null;
        for (View v : windowViews()) {
            if (((WindowManager.LayoutParams) v.getLayoutParams()).y == h / 2) {
                cover = v;
            }
        }
        assertNotNull(cover);
        TestWorld.idleFor(750);
        assertTrue(screen.isFinishing());
        assertEquals(1, fullScreenRelaunches());
        TestWorld.idleFor(5000);
        assertEquals(0, fullScreenRelaunches());

        // Full screen again: the cover comes off.
        shadowOf(a11y).setWindows(Arrays.asList(window(app.getPackageName(), new Rect(0, 0, w, h))));
        TestWorld.idleFor(1000);
        assertFalse(windowViews().contains(cover));
    }

    @Test
    public void locationSwitchedOffIsCoveredUntilItIsBackOn() {
        PairedChild.startMain();
        setLocation(false);
        TestWorld.idleFor(1000);
        Intent lockout = shadowOf(app).getNextStartedActivity();
        assertEquals(GpsRequiredActivity.class.getName(), lockout.getComponent().getClassName());
        ActivityController<GpsRequiredActivity> controller = Robolectric.buildActivity(GpsRequiredActivity.class, lockout).setup();
        // The child presses Home: the lockout comes straight back.
        controller.pause();
        TestWorld.idleFor(300);
        assertEquals(GpsRequiredActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        controller.resume();
        setLocation(true);
        TestWorld.idle();
        assertTrue(controller.get().isFinishing());

        // The GPS page closes by itself within its 2-s check once GPS is on.
        setLocation(false);
        GpsEnforcerActivity page = Robolectric.buildActivity(GpsEnforcerActivity.class).setup().get();
        page.onBackPressed();
        assertFalse(page.isFinishing());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestWorld.idleFor(2000);
        assertTrue(page.isFinishing());
    }

    @Test
    public void newerVerifiedVersionShowsTheUpdateGateWhichLocksAfterThreeLaters() throws Exception {
        // The phone lets the app ask for installs; the update check left a checked APK of version 99.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        java.io.File ota = new java.io.File(app.getFilesDir(), "ota");
        ota.mkdirs();
        new java.io.FileOutputStream(new java.io.File(ota, "update-99.apk")).close();
        app.getSharedPreferences(AppUpdateManager.PREFS, 0).edit()
                .putInt("verified_code", 99).putString("verified_file", "update-99.apk").commit();

        for (int later = 3; later > 0; later--) {
            new AppUpdateManager(app).installUpdate(true);
            Intent gate = shadowOf(app).getNextStartedActivity();
            UpdateRequiredActivity screen = Robolectric.buildActivity(UpdateRequiredActivity.class, gate).setup().get();
            TextView laterButton = screen.findViewById(R.id.btnLater);
            assertEquals("Later (" + later + " remaining)", laterButton.getText().toString());
            laterButton.performClick();
            assertTrue(screen.isFinishing());
        }
        new AppUpdateManager(app).installUpdate(true);
        UpdateRequiredActivity locked = Robolectric.buildActivity(UpdateRequiredActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, locked.findViewById(R.id.btnLater).getVisibility());
        locked.findViewById(R.id.btnUpdateNow).performClick();
        assertFalse(locked.isFinishing());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(app.getPackageName() + ".otafiles", install.getData().getAuthority());
    }

    @Test
    public void deviceOwnerDebugScreenOnlyLogsAndCloses() {
        assertTrue(Robolectric.buildActivity(DeviceOwnerDebugActivity.class).setup().get().isFinishing());
        assertEquals("ignored \u2014 release build", ShadowLog.getLogsForTag("DeviceOwnerDebug").get(0).msg);
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private DevicePolicyManager dpm() {
        return app.getSystemService(DevicePolicyManager.class);
    }

    private ComponentName admin() {
        return new ComponentName(app, AdminReceiver.class);
    }

    /** The parent types the PIN into the PIN dialog shown under the given tag. */
    private static void enterPin(SettingsActivity screen, String tag) {
        TestWorld.idle();
        PasswordValidationDialog dialog = (PasswordValidationDialog) screen.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.passwordInput.setText("2468");
        dialog.validateButton.performClick();
        TestWorld.idle();
    }

    /** The first security alert the phone raised to the parent. */
    private static Map<?, ?> firstAlert() {
        return (Map<?, ?>) ((Map<?, ?>) read("securityAlerts")).values().iterator().next();
    }

    /** The child switches location on or off in the quick settings; the system announces it. */
    private void setLocation(boolean on) {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /** The phone's Settings app has a page for this action. */
    private void settingsPage(String action) throws Exception {
        ComponentName page = new ComponentName("com.android.settings", "com.android.settings.SubSettings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(page);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(page, filter);
    }

    /** Lets the given time pass; the self-check thread runs what falls due. */
    private static void selfCheckRuns(long millis) {
        TestWorld.idleFor(millis);
        shadowOf(AccessibilityHelper.handlerThread.getLooper()).idle();
        TestWorld.idle();
    }

    private static java.util.Set<Object> alertTypes() {
        java.util.Set<Object> types = new java.util.HashSet<>();
        for (Object alert : ((Map<?, ?>) read("securityAlerts")).values()) {
            types.add(((Map<?, ?>) alert).get("type"));
        }
        return types;
    }

    /** The block screen's full-screen relaunches started since the last call. */
    private int fullScreenRelaunches() {
        int n = 0;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (BlockedAppActivity.class.getName().equals(i.getComponent().getClassName())
                    && (i.getFlags() & Intent.FLAG_ACTIVITY_NO_USER_ACTION) != 0) {
                n++;
            }
        }
        return n;
    }

    /** An application window on the phone's screen as the accessibility service lists it. */
    private static AccessibilityWindowInfo window(String pkg, Rect bounds) {
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        shadowOf(window).setRoot(root);
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(window).setBoundsInScreen(bounds);
        return window;
    }

    /** The views added to the phone's window manager (overlays). */
    private java.util.List<View> windowViews() {
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(WindowManager.class))).getViews();
    }

    private static AccessibilityEvent windowEvent(String pkg, String cls, String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        event.getText().add(text);
        return event;
    }
}
