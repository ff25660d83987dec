package com.jalrenix.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.AccountStore;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.broadcasts.AdminReceiver;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.services.MainForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import pairing.PairingServer;

/**
 * The child phone: pairing by setup code, the permission set-up, the child's home screen
 * and waiting for an app approval, each from the screen that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildPhoneTest {

    private static final String UID = "kid1";
    private static final String EMAIL = "sam@kids.test";
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        TestWorld.reset();
        PairingServer.stop();
        app.getSharedPreferences("com.jalrenix.app.cache", 0).edit()
                .putString("redeemUrl", PairingServer.getRedeemUrl()).commit();
    }

    @After
    public void tearDown() {
        PairingServer.stop();
    }

    /** The child's record as the parent's add-child dialog leaves it. */
    private static void seedChild() {
        Map<String, Object> child = new HashMap<>();
        child.put("name", "Sam");
        child.put("email", EMAIL);
        child.put("parentEmail", "mum@kids.test");
        child.put("parentUid", "mum1");
        FirebaseDatabase.getInstance().getReference("users/childs/" + UID).setValue(child);
        TestWorld.idle();
    }

    private static void signInChild() {
        FirebaseAuth.getInstance().signInWithCustomToken(AccountStore.mintCustomToken(UID, EMAIL));
        TestWorld.idle();
    }

    /** Lets the main looper and the app's worker threads run until the condition holds (10 s at most). */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            TestWorld.idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a decoded QR text to the callback the screen registered with the barcode view, as the view does. */
    private static void scan(QrScanSetupActivity screen, String text) throws Exception {
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        BarcodeCallback callback = (BarcodeCallback) field.get(screen.barcodeView.getBarcodeView());
        assertNotNull("the screen is not decoding", callback);
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    private static Object readValue(String path) {
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { out[0] = snapshot.getValue(); }
            @Override public void onCancelled(com.google.firebase.database.DatabaseError error) { }
        });
        TestWorld.idle();
        return out[0];
    }

    // ── Pairing ──────────────────────────────────────────────────────

    @Test
    public void scannedSetupCodeSignsTheChildInAndOpensTheChildHome() throws Exception {
        seedChild();
        PairingServer.addSetupCode("AB12CD", UID, EMAIL);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnScanQrSetup).performClick();
        final QrScanSetupActivity scanner = next(login, QrScanSetupActivity.class);
        scan(scanner, "https://pairing.example/setup?pc=AB12CD");

        await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        assertEquals(UID, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("Verifying account...", scanner.statusText.getText().toString());
        assertTrue(scanner.isFinishing());
        assertEquals("child", app.getSharedPreferences("AppPrefs", 0).getString("userType", null));
        // A new phone goes through the permission set-up first.
        ChildSignedInActivity home = next(scanner, ChildSignedInActivity.class);
        next(home, PermissionsActivity.class);
    }

    @Test
    public void deepLinkWithAnUnknownCodeShowsTheServersMessageAndScansAgain() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pairing.example/setup?pc=NOPE99"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        Intent forwarded = shadowOf(login).getNextStartedActivity();
        assertEquals("NOPE99", forwarded.getStringExtra("SETUP_CODE"));
        final QrScanSetupActivity scanner = Robolectric.buildActivity(QrScanSetupActivity.class, forwarded).setup().get();

        await(() -> "This setup code is not valid.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, scanner.scannerLayout.getVisibility());
        assertEquals(View.GONE, scanner.progressLayout.getVisibility());
        assertFalse(scanner.scanPaused);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void noConnectionAndOtherQrCodesLeaveThePhoneUnpaired() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        app.getSharedPreferences("com.jalrenix.app.cache", 0).edit()
                .putString("redeemUrl", "http://127.0.0.1:" + closedPort + PairingServer.PATH).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        final QrScanSetupActivity scanner = Robolectric.buildActivity(QrScanSetupActivity.class).setup().get();

        // A QR code without a setup code is ignored and scanning goes on.
        scan(scanner, "https://example.test/menu?item=3");
        assertFalse(scanner.scanPaused);
        assertEquals(View.VISIBLE, scanner.scannerLayout.getVisibility());

        scan(scanner, "pc=ZZ77");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Couldn't reach the server. Check the internet connection and try again.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.scanPaused);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void aPairedPhoneRefusesAnotherCodeAndTheCameraIsAskedFor() {
        QrScanSetupActivity askCamera = Robolectric.buildActivity(QrScanSetupActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(askCamera).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        askCamera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(askCamera.isFinishing());

        signInChild();
        PairingServer.addSetupCode("AB12CD", "other", null);
        Intent withCode = new Intent(app, QrScanSetupActivity.class).putExtra("SETUP_CODE", "AB12CD");
        Robolectric.buildActivity(QrScanSetupActivity.class, withCode).setup();
        TestWorld.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This phone is already set up for a child."));
        assertEquals(UID, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    // ── Permission set-up ────────────────────────────────────────────

    /** The settings screens the protection step sends the child to, as the device reports them once done. */
    private void grantProtectionSettings() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.jalrenix.app.services.UninstallProtectionService");
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        ShadowSettings.setCanDrawOverlays(true);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private static Fragment current(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.permissionFragmentContainer);
    }

    /**
     * Answers every permission request the screen has open, as the system's permission screen does:
     * each permission comes back granted or denied as the device now holds it.
     */
    private void answer(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request;
        while ((request = shadow.getNextStartedActivityForResult()) != null) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) continue;
            String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) results[i] = app.checkSelfPermission(names[i]);
            shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        }
        TestWorld.idle();
    }

    @Test
    public void permissionSetUpGoesStepByStepToTheChildHome() {
        seedChild();
        signInChild();
        ChildSignedInActivity first = Robolectric.buildActivity(ChildSignedInActivity.class).setup().get();
        assertTrue(first.isFinishing());
        PermissionsActivity setup = next(first, PermissionsActivity.class);
        answer(setup); // notifications: not allowed here, which does not hold the set-up

        setup.findViewById(R.id.btnPermissionsMainNext).performClick();
        TestWorld.idle();
        // Contacts and calls: each switch asks for its permission, which the child allows.
        assertFalse(setup.findViewById(R.id.btnPermissionsPhoneCallsNext).isEnabled());
        String[][] asked = {
                {Manifest.permission.READ_CONTACTS},
                {Manifest.permission.READ_CALL_LOG},
                {Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_STATE}};
        int[] switches = {R.id.switchReadContactsPermission, R.id.switchCallLogPermission, R.id.switchCallPhonePermission};
        for (int i = 0; i < switches.length; i++) {
            ((Switch) setup.findViewById(switches[i])).setChecked(true);
            assertEquals(java.util.Arrays.asList(asked[i]),
                    java.util.Arrays.asList(shadowOf(setup).getLastRequestedPermission().requestedPermissions));
            shadowOf(app).grantPermissions(asked[i]);
            answer(setup);
        }
        assertTrue(setup.findViewById(R.id.btnPermissionsPhoneCallsNext).isEnabled());
        setup.findViewById(R.id.btnPermissionsPhoneCallsNext).performClick();
        TestWorld.idle();

        // Location: the disclosure, then fine and coarse, then background location.
        ((Switch) setup.findViewById(R.id.switchLocationPermission)).setChecked(true);
        TestWorld.idle();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestWorld.idleFor(300);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        answer(setup);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                shadowOf(setup).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        answer(setup);
        setup.findViewById(R.id.btnPermissionsLocationNext).performClick();
        TestWorld.idle();

        // Protection settings: Finish waits until every setting is on and the phone has a screen lock.
        assertFalse(setup.findViewById(R.id.btnPermissionsSettingsFinish).isEnabled());
        grantProtectionSettings();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        current(setup).onResume();
        setup.findViewById(R.id.btnPermissionsSettingsFinish).performClick();
        TestWorld.idle();

        assertTrue(app.getSharedPreferences("com.jalrenix.app.prefs", 0).getBoolean("all_permissions_setup_done", false));
        Intent started;
        do started = shadowOf(setup).getNextStartedActivity();
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()));
        assertEquals(ChildSignedInActivity.class.getName(), started.getComponent().getClassName());
        ChildSignedInActivity home = Robolectric.buildActivity(ChildSignedInActivity.class, started).setup().get();
        assertFalse(home.isFinishing());
        assertEquals("Tap SOS to alert your parent", ((TextView) home.findViewById(R.id.txtSosStatus)).getText().toString());
    }

    @Test
    public void refusedPermissionsAreExplainedAndHoldTheStep() {
        PermissionsActivity setup = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        answer(setup);
        setup.showPermissionStep(1);
        TestWorld.idle();
        // A rationale comes first as the explanation dialog; its OK asks for the permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALL_LOG, true);
        ((Switch) setup.findViewById(R.id.switchCallLogPermission)).setChecked(true);
        TestWorld.idle();
        Fragment explanation = current(setup).getParentFragmentManager()
                .findFragmentByTag("com.jalrenix.app.utils.PERMISSION_EXPLANATION_FRAGMENT_TAG");
        explanation.getView().findViewById(R.id.btnOkPermission).performClick();
        TestWorld.idle();
        assertEquals(Manifest.permission.READ_CALL_LOG, shadowOf(setup).getLastRequestedPermission().requestedPermissions[0]);
        answer(setup);
        assertFalse(((Switch) setup.findViewById(R.id.switchCallLogPermission)).isChecked());
        // Next without the permissions only explains, and the step stays.
        setup.findViewById(R.id.btnPermissionsPhoneCallsNext).setEnabled(true);
        setup.findViewById(R.id.btnPermissionsPhoneCallsNext).performClick();
        TestWorld.idle();
        assertNotNull(current(setup).getChildFragmentManager()
                .findFragmentByTag("com.jalrenix.app.utils.INFORMATION_DIALOG_FRAGMENT_TAG"));
        assertTrue(current(setup) instanceof app.monitor.PhoneCallsPermissionsFragment);

        // Location refused for good (no rationale any more): the settings dialog opens app details.
        setup.showPermissionStep(3);
        TestWorld.idle();
        ((app.monitor.LocationPermissionFragment) current(setup)).requestLocationPermission();
        answer(setup);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestWorld.idle();
        Intent settings = shadowOf(setup).getNextStartedActivity();
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(settings.getAction())) {
            settings = shadowOf(setup).getNextStartedActivity();
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // Protection settings: a switch opens its instructions; all on but no screen lock asks for one.
        setup.showPermissionStep(4);
        TestWorld.idle();
        ((Switch) setup.findViewById(R.id.switchOverlayPermission)).setChecked(true);
        TestWorld.idle();
        assertNotNull(current(setup).getChildFragmentManager().findFragmentByTag("InstructionDialog4"));
        grantProtectionSettings();
        current(setup).onResume();
        setup.findViewById(R.id.btnPermissionsSettingsFinish).performClick();
        TestWorld.idle();
        assertEquals("Set a screen lock", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Intent started;
        while ((started = shadowOf(setup).getNextStartedActivity()) != null) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());
        }
    }

    // ── The child's home screen ──────────────────────────────────────

    private static Map<String, Object> appRow(String name, String pkg, boolean blocked, int limit) {
        Map<String, Object> row = new HashMap<>();
        row.put("appName", name);
        row.put("packageName", pkg);
        row.put("blocked", blocked);
        row.put("dailyLimitMinutes", limit);
        return row;
    }

    /** An app on the phone that the launcher shows. */
    private void install(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void childHomeShowsWhatTheParentSetAndTodaysScreenTime() throws Exception {
        seedChild();
        Map<String, Object> apps = new HashMap<>();
        apps.put("a1", appRow("Game", "com.game", true, 0));
        apps.put("a2", appRow("Video", "com.video", false, 30));
        apps.put("a3", appRow("Chat", "com.chat", true, 45));
        FirebaseDatabase.getInstance().getReference("users/childs/" + UID + "/apps").setValue(apps);
        FirebaseDatabase.getInstance().getReference("users/childs/" + UID + "/focusModePolicy/enabled").setValue(true);
        signInChild();
        com.jalrenix.app.utils.ParentalControlUtils.putKidSafeBoolean(app, "com.jalrenix.app.utils.CHILD_FIRST_LAUNCH", false);
        ChildSignedInActivity.lastTokenRefreshAt = 0L;
        // Today's usage events: Video was in front for two minutes (less just after midnight).
        install("com.video");
        java.util.Calendar midnight = java.util.Calendar.getInstance();
        midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
        midnight.set(java.util.Calendar.MINUTE, 0);
        midnight.set(java.util.Calendar.SECOND, 0);
        midnight.set(java.util.Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        long start = Math.max(midnight.getTimeInMillis() + 1000L, now - 150_000L);
        long end = Math.max(start + 1000L, now - 30_000L);
        org.robolectric.shadows.ShadowUsageStatsManager usage =
                shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addEvent("com.video", start, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("com.video", end, UsageEvents.Event.MOVE_TO_BACKGROUND);
        // A superuser app on the phone, so the root check finds it rooted.
        android.content.pm.PackageInfo su = new android.content.pm.PackageInfo();
        su.packageName = "eu.chainfire.supersu";
        su.applicationInfo = new android.content.pm.ApplicationInfo();
        su.applicationInfo.packageName = su.packageName;
        shadowOf(app.getPackageManager()).installPackage(su);

        final ChildSignedInActivity home = Robolectric.buildActivity(ChildSignedInActivity.class).setup().get();
        long usedSeconds = (end - start) / 1000L;
        final String total = home.formatDuration(usedSeconds);
        await(() -> total.equals(text(home, R.id.txtTotalScreenTime)) && home.appTimeListLayout.getChildCount() == 2
                && readValue("users/childs/" + UID + "/securityAlerts") != null);

        assertEquals("Sam", home.childName);
        assertEquals(Boolean.TRUE, home.isConnected);
        assertEquals("2", text(home, R.id.txtBlockedCount));
        assertEquals("2", text(home, R.id.txtLimitedCount));
        assertEquals("Active", text(home, R.id.txtFocusModeStatus));
        assertEquals(com.jalrenix.app.utils.TunnelDetector.isTunnelDown() ? "OFF" : "ON", text(home, R.id.txtSafeBrowsingStatus));
        // Limited apps with the minutes left today: Video used its two minutes of thirty.
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < home.appTimeListLayout.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) home.appTimeListLayout.getChildAt(i);
            rows.add(((TextView) row.getChildAt(0)).getText() + "=" + ((TextView) row.getChildAt(1)).getText());
        }
        long videoLeft = (30 * 60 - usedSeconds + 59) / 60;
        assertTrue(rows.toString(), rows.contains("Video=" + videoLeft + "m left"));
        assertTrue(rows.toString(), rows.contains("Chat=45m left"));
        // The heartbeat of the resume, and the root alert.
        assertEquals(Boolean.TRUE, readValue("users/childs/" + UID + "/isOnline"));
        assertEquals("resume", readValue("users/childs/" + UID + "/lastHeartbeatSource"));
        assertTrue(readValue("users/childs/" + UID + "/lastSync") instanceof Long);
        assertTrue(((Map<?, ?>) readValue("users/childs/" + UID + "/securityAlerts")).values().toString().contains("root"));
        // The background service is started with the child's email.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MainForegroundService.class.getName(), service.getComponent().getClassName());
        assertEquals(EMAIL, service.getStringExtra("childEmail"));
    }

    @Test
    public void aRecordWithoutParentUidGetsItFromTheParentContactFunction() throws Exception {
        // A child's own sign-up names the parent only by email.
        Map<String, Object> parent = new HashMap<>();
        parent.put("name", "Mum");
        parent.put("email", "mum@kids.test");
        parent.put("phoneNumber", "5550100");
        FirebaseDatabase.getInstance().getReference("users/parents/mum1").setValue(parent);
        Map<String, Object> child = new HashMap<>();
        child.put("name", "Sam");
        child.put("email", EMAIL);
        child.put("parentEmail", "Mum@Kids.test");
        FirebaseDatabase.getInstance().getReference("users/childs/" + UID).setValue(child);
        signInChild();
        com.jalrenix.app.utils.ParentalControlUtils.putKidSafeBoolean(app, "com.jalrenix.app.utils.CHILD_FIRST_LAUNCH", false);

        Robolectric.buildActivity(ChildSignedInActivity.class).setup();
        await(() -> readValue("users/childs/" + UID + "/parentUid") != null);
        assertEquals("mum1", readValue("users/childs/" + UID + "/parentUid"));
    }

    @Test
    public void reRequestedVpnStartsAtOnceOrAfterTheConsentScreen() {
        seedChild();
        signInChild();
        com.jalrenix.app.utils.ParentalControlUtils.putKidSafeBoolean(app, "com.jalrenix.app.utils.CHILD_FIRST_LAUNCH", false);
        Intent again = new Intent(app, ChildSignedInActivity.class).putExtra("RE_REQUEST_VPN", true);
        // Consent given before: the VPN starts at once.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        Robolectric.buildActivity(ChildSignedInActivity.class, again).setup();
        assertTrue(startedVpn());

        // Consent not given yet: the system consent screen comes first, and its OK starts the VPN.
        Intent consent = new Intent("android.net.vpn.CONSENT");
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(consent);
        ChildSignedInActivity.lastVpnRequestMillis = 0L;
        ChildSignedInActivity home = Robolectric.buildActivity(ChildSignedInActivity.class,
                new Intent(app, ChildSignedInActivity.class).putExtra("RE_REQUEST_VPN", true)).setup().get();
        assertFalse(startedVpn());
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1001, asked.requestCode);
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(startedVpn());
        org.robolectric.shadows.ShadowVpnService.reset();
    }

    private boolean startedVpn() {
        boolean vpn = false;
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().endsWith("ContentFilteringVpnService")) {
                assertEquals("com.jalrenix.app.services.START", service.getAction());
                vpn = true;
            }
        }
        return vpn;
    }

    // ── Waiting for an app approval ──────────────────────────────────

    @Test
    public void pendingApprovalOpensTheAppWhenApprovedAndClosesWhenDenied() {
        signInChild();
        install("com.video");
        Map<String, Object> request = new HashMap<>();
        request.put("packageName", "com.video");
        request.put("appName", "Video");
        request.put("status", "pending");
        FirebaseDatabase.getInstance().getReference("users/childs/" + UID + "/appInstallRequests/r1").setValue(request);
        Intent waiting = new Intent(app, PendingApprovalActivity.class)
                .putExtra("com.jalrenix.app.services.PENDING_APP_NAME_EXTRA", "Video")
                .putExtra("com.jalrenix.app.services.PENDING_APP_PACKAGE_EXTRA", "com.video");
        PendingApprovalActivity screen = Robolectric.buildActivity(PendingApprovalActivity.class, waiting).setup().get();
        TestWorld.idle();
        assertEquals("Video", text(screen, R.id.txtPendingAppName));
        screen.findViewById(R.id.btnRefreshStatus).performClick();
        TestWorld.idle();
        assertEquals("Still pending parent approval.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        FirebaseDatabase.getInstance().getReference("users/childs/" + UID + "/appInstallRequests/r1/status").setValue("approved");
        TestWorld.idle();
        assertTrue(screen.isFinishing());
        assertEquals("com.video", shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());

        FirebaseDatabase.getInstance().getReference("users/childs/" + UID + "/appInstallRequests/r1/status").setValue("denied");
        PendingApprovalActivity again = Robolectric.buildActivity(PendingApprovalActivity.class, waiting).setup().get();
        TestWorld.idle();
        assertTrue(again.isFinishing());
        assertEquals("Parent denied this request.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
