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
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrenix.app.TestWorld;
import com.jalrenix.app.activities.BlockedAppActivity;
import com.jalrenix.app.kids.R;

import app.security.PinOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 15, keeping protection on, on a paired child's phone: uninstall and settings protection by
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

    @Test
    public void uninstallScreenIsSentHomeAndCoveredUntilTheParentsPin() {
        set("settingsPin", "2468");
        PairedChild.startMain();
        ShadowSettings.setCanDrawOverlays(true);
        UninstallProtectionService a11y = connectAccessibility();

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
        UninstallProtectionService a11y = connectAccessibility();
        AccessibilityNodeInfo dialog = AccessibilityNodeInfo.obtain();
        dialog.setPackageName("com.android.vpndialogs");
        shadowOf(a11y).setRootInActiveWindow(dialog);
        a11y.onAccessibilityEvent(windowEvent("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog", "Connection request"));
        // The service reads the wall clock: let it pass as the looper's time does.
        Thread.sleep(1000);
        TestWorld.idleFor(1000);
        assertNotNull(PinOverlay.overlayView);
        assertEquals(app.getString(R.string.vpn_consent_blocked_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockedAppIsCoveredUntilItsBlockScreenHasFocus() {
        set("contentFilteringPolicy/categories/shortVideoApps", true);
        PairedChild.startMain();
        UninstallProtectionService a11y = connectAccessibility();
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

    // ── helpers ──────────────────────────────────────────────────────────────

    /** The system binds the accessibility service the child turned on. */
    private static UninstallProtectionService connectAccessibility() {
        UninstallProtectionService a11y = Robolectric.buildService(UninstallProtectionService.class).create().get();
        a11y.onServiceConnected();
        TestWorld.idle();
        return a11y;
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
