package com.jalrenix.app.services;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.AccountStore;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.utils.AccessibilityHelper;
import com.jalrenix.app.utils.ForeignVpnGuard;
import com.jalrenix.app.utils.ParentalControlUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * A child phone paired with a parent, for the tests of the child's protection: signed in with the
 * pairing server's token, first-run set-up done, the parent's writes to users/childs/kid1 and the
 * reads of what the phone reported there, and the services the app starts, run as the host runs them.
 */
final class PairedChild {
    static final String UID = "kid1";

    private PairedChild() {
    }

    static Application pair() {
        Application app = ApplicationProvider.getApplicationContext();
        FirebaseAuth.getInstance().signInWithCustomToken(AccountStore.mintCustomToken(UID, "kid@example.com"));
        ParentalControlUtils.putKidSafeBoolean(app, "com.jalrenix.app.utils.CHILD_FIRST_LAUNCH", false);
        TestWorld.idleFor(2000);
        return app;
    }

    private static final List<ServiceController<?>> started = new ArrayList<>();

    /** The always-on main service, as the app starts it once the child is paired. */
    static MainForegroundService startMain() {
        return startMain(null);
    }

    /** The main service run by the host with the start the app sent it. */
    static MainForegroundService startMain(Intent start) {
        ServiceController<MainForegroundService> main = Robolectric.buildService(MainForegroundService.class, start).create().startCommand(0, 1);
        started.add(main);
        TestWorld.idle();
        return main.get();
    }

    /** The system binds the accessibility service the child turned on. */
    static UninstallProtectionService connectAccessibility() {
        ServiceController<UninstallProtectionService> a11y = Robolectric.buildService(UninstallProtectionService.class).create();
        started.add(a11y);
        a11y.get().onServiceConnected();
        TestWorld.idle();
        return a11y.get();
    }

    /**
     * Ends what a test started in this process and what the app keeps in static fields across a
     * process's life (Robolectric keeps classes, not processes, from one test to the next): the
     * main service, the foreign-VPN guard and the self-check thread.
     */
    static void tearDown() {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).destroy();
        }
        started.clear();
        ForeignVpnGuard.stop();
        synchronized (AccessibilityHelper.class) {
            if (AccessibilityHelper.handlerThread != null) {
                AccessibilityHelper.handlerThread.quit();
            }
            AccessibilityHelper.handlerThread = null;
            AccessibilityHelper.handler = null;
        }
    }

    /** The parent writes a value under the child's node. */
    static void set(String path, Object value) {
        FirebaseDatabase.getInstance().getReference("users/childs/" + UID + "/" + path).setValue(value);
        TestWorld.idle();
    }

    /** What the backend holds under the child's node. */
    static Object read(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference("users/childs/" + UID + "/" + path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        value[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        TestWorld.idle();
        return value[0];
    }

    /** The last start the app sent to the given service since the last call. */
    static Intent lastStarted(Class<?> service) {
        Intent last = lastStartedOrNull(service);
        assertNotNull(service.getSimpleName() + " was not started", last);
        return last;
    }

    static Intent lastStartedOrNull(Class<?> service) {
        Application app = ApplicationProvider.getApplicationContext();
        Intent last = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
                last = i;
            }
        }
        return last;
    }
}
