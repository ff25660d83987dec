package com.jalrenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import backend.DatabaseRest;
import backend.ParentContactFunction;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AccountStore;

import app.security.RecentKeyTracker;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;

/**
 * Shared test harness. The Firebase stand-ins keep their data and listeners in static state, which
 * survives from one Robolectric test to the next in the same sandbox: reset() clears the database
 * tree with its listeners and the account store, so that each test starts from an empty backend.
 * FirebaseApp's instances are static too: a second app a test made (AddChildDialog's "Secondary")
 * is deleted, and the default app is made anew for this test's Application, pointed at this
 * machine's server stand-ins (pointAtLoopback). WorkManager is forgotten (a test that started it
 * leaves it bound to its own Application). The keys a right PIN lets through for a minute
 * (RecentKeyTracker) are forgotten, and so are FileProvider's roots (each test has its own files
 * directory).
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
        try {
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("FileProvider changed shape", e);
        }
        try {
            // WorkManager and androidx.startup, as a new process has them: not started yet.
            for (String[] f : new String[][]{{"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"},
                    {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}, {"androidx.startup.AppInitializer", "sInstance"}}) {
                Field instance = Class.forName(f[0]).getDeclaredField(f[1]);
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("WorkManager changed shape", e);
        }
        Context context = ApplicationProvider.getApplicationContext();
        for (FirebaseApp app : FirebaseApp.getApps(context)) {
            if (!FirebaseApp.DEFAULT_APP_NAME.equals(app.getName())) app.delete();
        }
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context);
        pointAtLoopback();
    }

    /**
     * Points the app's server calls at the loopback stand-ins, as a run does before the app reads
     * its settings: the default FirebaseApp is made again for this Application with its options
     * and the REST stand-in's URL as the database URL, and the functions base is stored in the
     * setting BackendUrls.functions reads.
     */
    public static void pointAtLoopback() {
        try {
            pointDatabaseAt(DatabaseRest.start());
            ApplicationProvider.getApplicationContext().getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE)
                    .edit().putString("functionsUrl", ParentContactFunction.start()).commit();
        } catch (IOException e) {
            throw new AssertionError("no loopback server", e);
        }
    }

    /**
     * Makes the default FirebaseApp again for this test's Application, with its options and this
     * database URL. The one it replaces is dropped, not deleted: its background work may still run.
     */
    public static void pointDatabaseAt(String databaseUrl) {
        FirebaseOptions options = new FirebaseOptions.Builder(FirebaseApp.getInstance().getOptions())
                .setDatabaseUrl(databaseUrl).build();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(ApplicationProvider.getApplicationContext(), options);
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
