package com.jalrenix.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrenix.app.ChildPhone;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.broadcasts.AdminReceiver;
import com.jalrenix.app.models.ScreenLock;
import com.jalrenix.app.utils.BootLockGuard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * While the parent's screen lock holds, an app that comes up over the keyguard
 * gets the locked-phone call screen, with the emergency and parent call buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class LockCallActivityTest {

    private final ChildPhone phone = new ChildPhone();

    @Before
    public void setUp() {
        TestWorld.reset();
        phone.resetStatics();
        phone.signIn();
        phone.install("com.fun.game", "Fun Game");
        phone.startMonitor();
    }

    @After
    public void tearDown() {
        phone.stopMonitor();
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void anAppOverTheLockedKeyguardGetsTheCallScreenUntilTheParentUnlocks() {
        DevicePolicyManager dpm = (DevicePolicyManager) phone.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(phone.app, AdminReceiver.class));
        phone.child().child("bedtimePolicy").setValue(ChildPhone.bedtimeAroundNow(false, true, false, "Mum", "+15550100"));
        phone.child().child("screenLock").setValue(new ScreenLock(0L, 0L, true));
        TestWorld.idle();
        KeyguardManager keyguard = (KeyguardManager) phone.app.getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(keyguard.isKeyguardLocked());

        // The screen comes on with a game shown over the keyguard.
        phone.foreground("com.fun.game");
        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestWorld.idle();
        shadowOf(BootLockGuard.guardThread.getLooper()).idle();
        TestWorld.idle();
        Intent call = phone.nextActivityOf(LockCallActivity.class);
        assertNotNull(call);
        ActivityController<LockCallActivity> controller = Robolectric.buildActivity(LockCallActivity.class, call).setup();
        List<String> shown = new ArrayList<>();
        texts(controller.get().getWindow().getDecorView(), shown);
        assertTrue(shown.contains("\uD83D\uDD12  This phone is locked by your parent"));
        assertTrue(shown.contains("\uD83C\uDD98  Emergency call"));
        assertTrue(shown.contains("\uD83D\uDCDE  Call Mum"));
        assertFalse(controller.get().isFinishing());

        // The parent unlocks: the next time the screen shows, it closes.
        phone.child().child("screenLock").setValue(new ScreenLock(0L, 0L, false));
        TestWorld.idle();
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }
}
