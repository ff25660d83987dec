package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrenix.app.ChildPhone;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.services.UninstallProtectionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.Map;

/**
 * Issue 12, job 2: the parent's PIN guards this app's uninstall screen. The accessibility service
 * sees the screen, the PIN overlay asks for the PIN; wrong PINs count strikes into the 5- and
 * 30-minute cooldowns with one parent alert per tier, and a right PIN lets the screen through.
 */
@RunWith(RobolectricTestRunner.class)
public class PinGateTest {

    private final ChildPhone phone = new ChildPhone();
    private UninstallProtectionService a11y;

    @Before
    public void setUp() {
        TestWorld.reset();
        PinLockout.resetStrikes(phone.app);
        PinOverlay.showing = false;
        PinOverlay.overlayView = null;
        PinOverlay.lastShownAt = 0L;
        phone.resetStatics();
        ShadowSettings.setCanDrawOverlays(true);
        phone.signIn();
        phone.startMonitor();
        a11y = Robolectric.buildService(UninstallProtectionService.class).create().get();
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
}
