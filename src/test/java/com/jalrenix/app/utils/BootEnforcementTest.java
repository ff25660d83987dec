package com.jalrenix.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.jalrenix.app.ChildPhone;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.activities.BlockedAppActivity;
import com.jalrenix.app.services.BootGuardService;
import com.jalrenix.app.services.MainForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * After a restart the policy snapshot the monitor service saved is enforced at
 * process start, and by the boot guard from before the first unlock, until the service is back;
 * hand-made clock and time-zone
 * changes are reported to the parent at most once an hour.
 */
@RunWith(RobolectricTestRunner.class)
public class BootEnforcementTest {

    private static final String GAME = "com.fun.game";

    private final ChildPhone phone = new ChildPhone();

    @Before
    public void setUp() {
        TestWorld.reset();
        phone.resetStatics();
        phone.signIn();
        phone.install(GAME, "Fun Game");
    }

    @After
    public void tearDown() {
        phone.stopMonitor();
        BootEnforcer.loopRunning = false;
    }

    private Set<String> snapshotBlocked() {
        SharedPreferences snapshot = phone.app.createDeviceProtectedStorageContext()
                .getSharedPreferences("boot_policy_snapshot", 0);
        return snapshot.getStringSet("blocked", Collections.<String>emptySet());
    }

    /** The parent blocks the game; the monitor service saves it in the boot snapshot. */
    private void blockGameAndSaveSnapshot() throws InterruptedException {
        phone.startMonitor();
        Map<String, Object> block = new HashMap<>();
        block.put("blocked", true);
        phone.child().child("apps").child(phone.appRow(GAME)).updateChildren(block);
        TestWorld.idle();
        // The service's snapshot writer saves the policy every 5 s on its own thread.
        for (int i = 0; i < 100 && !snapshotBlocked().contains(GAME); i++) {
            Thread.sleep(100);
        }
        assertTrue(snapshotBlocked().contains(GAME));
    }

    @Test
    public void afterARestartTheSavedSnapshotBlocksBeforeTheServiceIsBack() throws Exception {
        blockGameAndSaveSnapshot();

        // Restart: the service is gone; the new process starts the boot enforcement
        // (NotificationChannelCreator.attachBaseContext) while the game is in front.
        phone.stopMonitor();
        shadowOf(phone.app).clearNextStartedActivities();
        phone.foreground(GAME);
        BootEnforcer.requestEnforce(phone.app, "process_start");
        shadowOf(BootEnforcer.getEnforcerHandler().getLooper()).idle();
        assertTrue(BootEnforcer.loopRunning);
        Intent page = phone.nextActivityOf(BlockedAppActivity.class);
        assertNotNull(page);
        assertEquals(GAME, page.getStringExtra("com.jalrenix.app.activities.BLOCKED_PACKAGE_EXTRA"));

        // Once the phone has booted, the monitor service is brought back.
        shadowOf(phone.app).clearStartedServices();
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestWorld.idle();
        Intent started = shadowOf(phone.app).getNextStartedService();
        assertNotNull(started);
        assertEquals(MainForegroundService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void beforeTheFirstUnlockTheBootGuardBlocksEachSecondUntilTheMainServiceIsUp() throws Exception {
        blockGameAndSaveSnapshot();
        phone.stopMonitor();
        phone.resetStatics();

        // The phone restarts (a new process): before the user unlocks it, only the boot guard is
        // started.
        shadowOf(phone.app).clearStartedServices();
        phone.app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        TestWorld.idle();
        Intent started = shadowOf(phone.app).getNextStartedService();
        assertEquals(BootGuardService.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(phone.app).getNextStartedService());
        ServiceController<BootGuardService> guard =
                Robolectric.buildService(BootGuardService.class, started).create().startCommand(0, 1);

        shadowOf(phone.app).clearNextStartedActivities();
        phone.foreground(GAME);
        TestWorld.idleFor(1000);
        Intent page = phone.nextActivityOf(BlockedAppActivity.class);
        assertNotNull(page);
        assertEquals(GAME, page.getStringExtra("com.jalrenix.app.activities.BLOCKED_PACKAGE_EXTRA"));
        assertFalse(shadowOf(guard.get()).isStoppedBySelf());

        // Once BOOT_COMPLETED has brought the main service up, the guard stops at its next tick.
        phone.startMonitor();
        assertTrue(shadowOf(guard.get()).isStoppedBySelf());
    }

    @Test
    public void aHandMadeClockChangeIsReportedOnceAnHour() {
        Settings.Global.putInt(phone.app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        Settings.Global.putInt(phone.app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
        phone.startMonitor();
        // The clock is set back by about 15 minutes: the wall clock stays while the uptime runs on.
        TestWorld.idleFor(15 * 60_000L);
        phone.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        TestWorld.idle();
        assertEquals(1, clockAlerts());
        String message = (String) lastClockAlert().get("message");
        assertTrue(message, message.contains("changed by hand (by about 15 minutes)"));

        phone.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        TestWorld.idle();
        assertEquals(1, clockAlerts());
    }

    private int clockAlerts() {
        int count = 0;
        Object alerts = phone.read("securityAlerts");
        if (alerts != null) {
            for (Object alert : ((Map<?, ?>) alerts).values()) {
                if ("clock_changed".equals(((Map<?, ?>) alert).get("type"))) count++;
            }
        }
        return count;
    }

    private Map<?, ?> lastClockAlert() {
        Map<?, ?> last = null;
        for (Object alert : ((Map<?, ?>) phone.read("securityAlerts")).values()) {
            if ("clock_changed".equals(((Map<?, ?>) alert).get("type"))) last = (Map<?, ?>) alert;
        }
        return last;
    }
}
