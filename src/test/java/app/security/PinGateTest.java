package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrenix.app.ChildPhone;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.activities.SecurityLockActivity;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.services.UninstallProtectionService;
import com.jalrenix.app.utils.ParentalControlUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * The parent's PIN guards this app's uninstall screen. The accessibility service
 * sees the screen, the PIN overlay asks for the PIN; wrong PINs count strikes into the 5- and
 * 30-minute cooldowns with one parent alert per tier, and a right PIN lets the screen through.
 * Without the overlay permission the accessibility service draws the prompt itself, and where no
 * window can be drawn the PIN screen asks and broadcasts its answer back to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class PinGateTest {

    private final ChildPhone phone = new ChildPhone();
    private UninstallProtectionService a11y;

    @Before
    public void setUp() throws Exception {
        TestWorld.reset();
        PinLockout.resetStrikes(phone.app);
        PinOverlay.showing = false;
        PinOverlay.overlayView = null;
        PinOverlay.lastShownAt = 0L;
        RecentKeyTracker.instance = null;
        phone.resetStatics();
        ShadowSettings.setCanDrawOverlays(true);
        phone.signIn();
        phone.startMonitor();
        a11y = Robolectric.buildService(UninstallProtectionService.class).create().get();
        // The system connects the accessibility service once the user has switched it on.
        Method connected = UninstallProtectionService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(a11y);
        // The child's set-up is done.
        ParentalControlUtils.putKidSafeBoolean(phone.app, "com.jalrenix.app.utils.CHILD_FIRST_LAUNCH", false);
        // The parent's PIN as it is stored on the child's node; the service keeps its hash.
        phone.child().child("settingsPin").setValue("4321");
        TestWorld.idle();
    }

    @After
    public void tearDown() {
        phone.stopMonitor();
    }

    /** The system uninstaller comes up for this app. */
    private void openUninstaller() {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.google.android.packageinstaller");
        event.setClassName("com.android.packageinstaller.UninstallerActivity");
        event.getText().add("Do you want to uninstall " + phone.app.getString(R.string.app_name) + "?");
        a11y.onAccessibilityEvent(event);
        TestWorld.idle();
    }

    private String enter(String pin) {
        ((EditText) PinOverlay.overlayView.findViewById(R.id.pinOverlayPassword)).setText(pin);
        PinOverlay.overlayView.findViewById(R.id.pinOverlayVerify).performClick();
        TestWorld.idle();
        return PinOverlay.overlayView == null ? null
                : ((TextView) PinOverlay.overlayView.findViewById(R.id.pinErrorText)).getText().toString();
    }

    /**
     * Lets the cooldown run out. The host's wall clock cannot be moved under Robolectric, so the
     * stored wall-clock deadline is moved back by the time that passes, as that time would.
     */
    private void pass(long ms) {
        SharedPreferences prefs = phone.app.getSharedPreferences("SecurityLockPrefs", 0);
        prefs.edit().putLong("pin_cooldown_until", prefs.getLong("pin_cooldown_until", 0L) - ms).commit();
        TestWorld.idleFor(ms);
    }

    /** The parent's PIN alerts among the security alerts. */
    private int alerts() {
        Object alerts = phone.read("securityAlerts");
        int count = 0;
        if (alerts != null) {
            for (Object alert : ((Map<?, ?>) alerts).values()) {
                if ("pin_brute_force".equals(((Map<?, ?>) alert).get("type"))) count++;
            }
        }
        return count;
    }

    @Test
    public void theUninstallScreenAsksForThePinAndARightPinLetsItThrough() {
        openUninstaller();
        assertEquals(1, shadowOf(a11y).getGlobalActionsPerformed().size());
        assertNotNull(PinOverlay.overlayView);

        assertEquals("\u26d4 Wrong PIN. 2 attempts remaining before lockout.", enter("1111"));
        enter("2222");
        assertEquals("\u26d4 Too many wrong PINs. Try again in 5 min 0 s.", enter("3333"));
        assertFalse(PinOverlay.overlayView.findViewById(R.id.pinOverlayVerify).isEnabled());
        assertEquals(1, alerts());
        assertEquals(Boolean.TRUE, phone.read("tamperStatus/pinLocked"));
        assertFalse(PinLockout.verifyPin(phone.app, "4321"));

        pass(300_000L);
        Button verify = PinOverlay.overlayView.findViewById(R.id.pinOverlayVerify);
        assertTrue(verify.isEnabled());
        assertNull(enter("4321"));

        // Within the minute the uninstall screen is let through: no overlay, not sent home.
        openUninstaller();
        assertNull(PinOverlay.overlayView);
        assertEquals(1, shadowOf(a11y).getGlobalActionsPerformed().size());
    }

    @Test
    public void strikesThreeAndSixStartThe5And30MinuteCooldownsWithOneAlertEach() {
        openUninstaller();
        enter("1111");
        enter("1111");
        enter("1111");
        for (int strike = 4; strike <= 5; strike++) {
            pass(300_000L);
            enter("1111");
            assertEquals(1, alerts());
        }
        pass(300_000L);
        assertEquals("\u26d4 Too many wrong PINs. Try again in 30 min 0 s.", enter("1111"));
        assertEquals(2, alerts());
        pass(300_000L);
        assertTrue(PinLockout.isLockedOut(phone.app));
    }

    @Test
    public void withoutTheOverlayPermissionTheAccessibilityServiceDrawsThePrompt() {
        ShadowSettings.setCanDrawOverlays(false);
        openUninstaller();
        assertNull(PinOverlay.overlayView);
        View prompt = a11y.fastOverlay.overlayView;
        assertNotNull(prompt);

        ((EditText) prompt.findViewById(R.id.pinOverlayPassword)).setText("1111");
        prompt.findViewById(R.id.pinOverlayVerify).performClick();
        assertEquals("\u26d4 Wrong PIN. 2 attempts remaining before lockout.",
                ((TextView) prompt.findViewById(R.id.pinErrorText)).getText().toString());
        ((EditText) prompt.findViewById(R.id.pinOverlayPassword)).setText("4321");
        prompt.findViewById(R.id.pinOverlayVerify).performClick();
        assertNull(a11y.fastOverlay.overlayView);

        openUninstaller();
        assertEquals(1, shadowOf(a11y).getGlobalActionsPerformed().size());
        assertNull(a11y.fastOverlay.overlayView);
    }

    @Test
    @Config(shadows = NoAccessibilityWindows.class)
    public void whereNoWindowCanBeDrawnThePinScreenAsksAndItsAnswerComesBack() {
        ShadowSettings.setCanDrawOverlays(false);
        openUninstaller();
        assertNull(a11y.fastOverlay.overlayView);
        Intent gate = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(SecurityLockActivity.class.getName(), gate.getComponent().getClassName());

        // Leaving the screen without the PIN sends the phone home.
        SecurityLockActivity screen = Robolectric.buildActivity(SecurityLockActivity.class, gate).setup().get();
        screen.cancelButton.performClick();
        TestWorld.idle();
        assertEquals(2, shadowOf(a11y).getGlobalActionsPerformed().size());

        openUninstaller();
        screen = Robolectric.buildActivity(SecurityLockActivity.class, shadowOf(phone.app).getNextStartedActivity()).setup().get();
        screen.pinInput.setText("1111");
        screen.verifyButton.performClick();
        assertEquals("Incorrect PIN. 2 attempts remaining.", screen.errorText.getText().toString());
        screen.pinInput.setText("4321");
        screen.verifyButton.performClick();
        TestWorld.idle();
        assertTrue(screen.isFinishing());

        // The right PIN lets the uninstall screen through for a minute.
        openUninstaller();
        assertEquals(3, shadowOf(a11y).getGlobalActionsPerformed().size());
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }

    /**
     * The window manager of a phone where the service has no window token (it is being unbound):
     * it refuses the accessibility overlay, as the system does with BadTokenException.
     */
    @Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
    public static class NoAccessibilityWindows extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            if (((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) {
                throw new WindowManager.BadTokenException("Unable to add window -- token null is not valid");
            }
            super.addView(view, params);
        }
    }
}
