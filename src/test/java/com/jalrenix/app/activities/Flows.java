package com.jalrenix.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.TestWorld;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Steps shared by the start, log-in and account tests. */
final class Flows {

    static final String INFO_TAG = "com.jalrenix.app.utils.INFORMATION_DIALOG_FRAGMENT_TAG";

    private Flows() {
    }

    static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    /** An email-and-password account made through the Auth stand-in, signed out again. */
    static String account(String email, String password) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        String uid = auth.createUserWithEmailAndPassword(email, password).getResult().getUser().getUid();
        auth.signOut();
        return uid;
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** The value the database stand-in holds at a path (null when there is none). */
    static Object read(String path) {
        Object[] value = {null};
        boolean[] done = {false};
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                throw new AssertionError(error.getMessage());
            }
        });
        TestWorld.idle();
        if (!done[0]) throw new AssertionError("no answer for " + path);
        return value[0];
    }

    static SharedPreferences appPrefs() {
        return context().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestWorld.idle();
        return activity;
    }

    /** Opens the screen another one started, checking that it is this one. */
    static <T extends Activity> T follow(Intent started, Class<T> type) {
        assertNotNull("no screen was started", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return open(type, started);
    }

    /**
     * Runs the main looper until the activity starts another one, and returns its intent (null if
     * none within 30 s). Some steps finish on other threads (the child-record check's REST read),
     * so this waits in real time too, without moving the looper's clock.
     */
    static Intent waitForNext(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            TestWorld.idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null || System.currentTimeMillis() > end) return next;
            Thread.sleep(20);
        }
    }

    /** Runs the main looper, waiting in real time as waitForNext does, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        TestWorld.idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            TestWorld.idle();
        }
    }

    static Fragment fragment(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
