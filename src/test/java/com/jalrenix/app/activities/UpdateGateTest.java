package com.jalrenix.app.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.AccountStore;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.broadcasts.HeartbeatAlarmReceiver;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppUpdateManager;
import com.jalrenix.app.utils.ParentalControlUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The update gate on a paired child at the manifest's version 1: the child's home
 * (or the periodic heartbeat) starts the update check, which reads the update configuration
 * (otaConfig over the database REST API; its versionCode is the version the code requires, no
 * Remote Config value is read) and fetches the APK from the https url it names. A newer version there opens the update screen, which comes
 * back when it is left without an answer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateGateTest {
    private static final String UID = "kid1";
    private final Application app = ApplicationProvider.getApplicationContext();
    private UpdateHost host;

    @Before
    public void setUp() throws Exception {
        TestWorld.reset();
        // The screen's flag is static and outlives a test that left the screen resumed.
        UpdateRequiredActivity.visible = false;
        Map<String, Object> child = new HashMap<>();
        child.put("name", "Sam");
        child.put("email", "sam@kids.test");
        child.put("parentUid", "mum1");
        child.put("parentEmail", "mum@kids.test");
        FirebaseDatabase.getInstance().getReference("users/childs/" + UID).setValue(child);
        FirebaseAuth.getInstance().signInWithCustomToken(AccountStore.mintCustomToken(UID, "sam@kids.test"));
        ParentalControlUtils.putKidSafeBoolean(app, "com.jalrenix.app.utils.CHILD_FIRST_LAUNCH", false);
        TestWorld.idle();
        // The child let this app install apps.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        byte[] apk = new byte[1_200_000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
        host = new UpdateHost(apk);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The update configuration as it is published in the database. */
    private void publish(long versionCode, String sha256) {
        Map<String, Object> config = new HashMap<>();
        config.put("enabled", true);
        config.put("stage", "all");
        config.put("versionCode", versionCode);
        config.put("url", host.url());
        config.put("sha256", sha256);
        config.put("sizeBytes", host.apk.length);
        FirebaseDatabase.getInstance().getReference("otaConfig").setValue(config);
        TestWorld.idle();
    }

    /** Opens the child's home and lets its update check run out; the update screen it started, or null. */
    private Intent openChildHome() throws Exception {
        Robolectric.buildActivity(ChildSignedInActivity.class).setup();
        TestWorld.idle();
        return startedGate(1);
    }

    /** Lets the update worker run out the given number of hand-overs; the update screen started, or null. */
    private Intent startedGate(int handOvers) throws Exception {
        for (int i = 0; i < handOvers; i++) awaitUpdateWorker();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (UpdateRequiredActivity.class.getName().equals(started.getComponent() == null ? null
                    : started.getComponent().getClassName())) return started;
        }
        return null;
    }

    /** Waits until the update worker has done what was handed to it so far, then runs what it posted. */
    private static void awaitUpdateWorker() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AppUpdateManager.backgroundExecutor.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        TestWorld.idle();
    }

    private SharedPreferences updatePrefs() {
        return app.getSharedPreferences(AppUpdateManager.PREFS, 0);
    }

    private static Object read(String path) {
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { out[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        TestWorld.idle();
        return out[0];
    }

    @Test
    public void newerVersionPublishedShowsTheGateOnTheChildsPhone() throws Exception {
        publish(2, host.sha256());
        Intent gate = openChildHome();
        assertNotNull("no update screen", gate);
        // The APK was fetched and checked, and the phone told the parent's side.
        assertArrayEquals(host.apk, Files.readAllBytes(new File(app.getFilesDir(), "ota/update-2.apk").toPath()));
        assertEquals(2L, ((Number) read("users/childs/" + UID + "/otaStatus/verifiedVersion")).longValue());

        UpdateRequiredActivity screen = Robolectric.buildActivity(UpdateRequiredActivity.class, gate).setup().get();
        assertFalse(screen.isFinishing());
        assertEquals("Later (3 remaining)", ((TextView) screen.findViewById(R.id.btnLater)).getText().toString());
        screen.findViewById(R.id.btnUpdateNow).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void gateLeftWithHomeComesBackASecondLater() throws Exception {
        publish(2, host.sha256());
        ActivityController<UpdateRequiredActivity> gate =
                Robolectric.buildActivity(UpdateRequiredActivity.class, openChildHome()).setup();
        // The child presses Home: the screen is paused and stopped, and the system hides its window.
        gate.pause().stop();
        gate.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        TestWorld.idleFor(1000);
        Intent again = shadowOf(app).getNextStartedActivity();
        assertNotNull("the gate did not come back", again);
        assertEquals(UpdateRequiredActivity.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void sameVersionAsInstalledShowsNoGate() throws Exception {
        publish(1, host.sha256());
        assertNull(openChildHome());
        assertEquals(-1, updatePrefs().getInt("verified_code", -1));
    }

    @Test
    public void apkThatDoesNotMatchItsChecksumIsRefused() throws Exception {
        publish(2, "00000000000000000000000000000000000000000000000000000000000000ff");
        assertNull(openChildHome());
        assertEquals("sha_mismatch", updatePrefs().getString("last_error", null));
        assertFalse(new File(app.getFilesDir(), "ota/update-2.apk").exists());
    }

    @Test
    public void heartbeatChecksForAnUpdateWithoutTheHomeOpening() throws Exception {
        publish(2, host.sha256());
        new HeartbeatAlarmReceiver().onReceive(app, HeartbeatAlarmReceiver.createIntent(app));
        TestWorld.idle();
        // The heartbeat's clean-up and status, its update check, then the check proper.
        assertNotNull("the heartbeat ran no update check", startedGate(3));
    }
}
