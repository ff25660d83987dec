package com.jalrenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AccountStore;

import app.security.RecentKeyTracker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;

/**
 * Shared test harness. The Firebase stand-ins keep their data and listeners in static state, which
 * survives from one Robolectric test to the next in the same sandbox: reset() clears the database
 * tree with its listeners and the account store, so that each test starts from an empty backend.
 * FirebaseApp's instances are static too: a second app a test made (AddChildDialog's "Secondary")
 * is deleted, and the default app is there as the Application's start makes it. The keys a right
 * PIN lets through for a minute (RecentKeyTracker) are forgotten.
 */
public final class TestWorld {

    private TestWorld() {
    }

    public static void reset() {
        try {
            Class<?> tree = Class.forName("com.google.firebase.database.Tree");
            Field root = tree.getDeclaredField("root");
            root.setAccessible(true);
            root.set(null, null);
            Field registrations = tree.getDeclaredField("registrations");
            registrations.setAccessible(true);
            ((Collection<?>) registrations.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("database stand-in changed shape", e);
        }
        AccountStore.reset();
        RecentKeyTracker.getInstance().entries.clear();
        Context context = ApplicationProvider.getApplicationContext();
        for (FirebaseApp app : FirebaseApp.getApps(context)) {
            if (!FirebaseApp.DEFAULT_APP_NAME.equals(app.getName())) app.delete();
        }
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context);
    }

    /** Runs everything posted to the main looper so far. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
