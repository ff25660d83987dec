package com.jalrenix.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.Child;
import com.jalrenix.app.services.MainForegroundService;
import com.jalrenix.app.utils.ParentalControlUtils;

import app.security.PinLockout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The child's settings behind the parent PIN: the PIN arrives on the child's node and
 * the main service stores it; five taps on the child home's title open the PIN dialog; a right PIN
 * opens SettingsActivity, wrong ones count down and lock out (PinLockout); the settings screen's
 * log-out and in-app removal each ask for the PIN again.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildSettingsTest {
    private static final String PIN_TAG = "com.jalrenix.app.utils.PASSWORD_VALIDATION_DIALOG_FRAGMENT_TAG";
    private final Context ctx = ApplicationProvider.getApplicationContext();
    private DatabaseReference node;

    @Before
    public void setUp() {
        TestWorld.reset();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("kid@example.com", "kidpass1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        node = FirebaseDatabase.getInstance().getReference("users/childs").child(uid);
        node.setValue(new Child("Kid", "kid@example.com", "mom@example.com", "India", "+91 5551111"));
        // What PermissionsActivity leaves once the child's set-up is done.
        ParentalControlUtils.putKidSafeBoolean(ctx, "com.jalrenix.app.utils.CHILD_FIRST_LAUNCH", false);
    }

    private ChildSignedInActivity startChildHome() {
        ChildSignedInActivity home = Robolectric.buildActivity(ChildSignedInActivity.class,
                new Intent(ctx, ChildSignedInActivity.class)).setup().get();
        TestWorld.idle();
        return home;
    }

    /** Stores the PIN the way the main service does when it reads it from the child's node. */
    private static void storedPin(String pin) {
        ParentalControlUtils.putKidSafeString(ApplicationProvider.getApplicationContext(),
                "com.jalrenix.app.utils.SETTINGS_PIN", PinLockout.hashPin(pin));
    }

    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) view.performClick();
        TestWorld.idle();
    }

    private static View pinDialog(AppCompatActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog.getView();
    }

    /** Types a PIN into the dialog and confirms; returns the field's error, if any. */
    private static String enter(View dialog, String pin) {
        EditText field = dialog.findViewById(R.id.txtValidationPassword);
        field.setError(null);
        field.setText(pin);
        dialog.findViewById(R.id.btnValidation).performClick();
        TestWorld.idle();
        return field.getError() == null ? null : field.getError().toString();
    }

    private static String nextStarted(AppCompatActivity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null && next.getAction() == null);
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    private Object read(String child) {
        final Object[] out = new Object[1];
        node.child(child).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { out[0] = s.getValue(); }
            @Override public void onCancelled(DatabaseError e) { }
        });
        TestWorld.idle();
        return out[0];
    }

    @Test
    public void pinFromTheChildsNodeOpensSettingsAfterFiveQuickTaps() {
        node.child("settingsPin").setValue("4321");
        ChildSignedInActivity home = startChildHome();
        Intent service = shadowOf(home).getNextStartedService();
        assertEquals(MainForegroundService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(MainForegroundService.class, service).create().startCommand(0, 1);
        TestWorld.idleFor(1000);
        assertEquals(PinLockout.hashPin("4321"),
                ParentalControlUtils.getKidSafeString(ctx, "com.jalrenix.app.utils.SETTINGS_PIN", ""));

        View title = home.findViewById(R.id.toolbar);
        tap(title, 3);
        TestWorld.idleFor(3500);
        tap(title, 2);
        assertNull(home.getSupportFragmentManager().findFragmentByTag(PIN_TAG));
        tap(title, 5);
        View dialog = pinDialog(home, PIN_TAG);

        assertEquals(ctx.getString(R.string.wrong_password) + " (2 attempts left)", enter(dialog, "1111"));
        assertNull(enter(dialog, "4321"));
        assertEquals(SettingsActivity.class.getName(), nextStarted(home));
        assertEquals(3, PinLockout.getRemainingAttempts(ctx));
    }

    @Test
    public void threeWrongPinsLockOutEvenTheRightOneAndTellTheParent() {
        storedPin("4321");
        ChildSignedInActivity home = startChildHome();
        tap(home.findViewById(R.id.toolbar), 5);
        View dialog = pinDialog(home, PIN_TAG);

        enter(dialog, "1111");
        assertEquals(ctx.getString(R.string.wrong_password) + " (1 attempts left)", enter(dialog, "abcd"));
        assertEquals("Too many attempts. Locked for 60 seconds.", enter(dialog, "9999"));
        String refused = enter(dialog, "4321");
        assertTrue(refused, refused.startsWith("Too many attempts. Try again in "));
        assertNull(nextStarted(home));
        assertEquals(true, read("tamperStatus/pinLocked"));
    }

    @Test
    public void settingsLogOutNeedsAPinThenSignsTheChildOut() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(ctx, SettingsActivity.class)).setup().get();
        settings.findViewById(R.id.btnLogout).performClick();
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("LOGOUT_PIN"));

        storedPin("4321");
        settings.findViewById(R.id.btnLogout).performClick();
        TestWorld.idle();
        enter(pinDialog(settings, "LOGOUT_PIN"), "4321");
        pinDialog(settings, "com.jalrenix.app.utils.CONFIRMATION_FRAGMENT_TAG").findViewById(R.id.btnConfirm).performClick();
        TestWorld.idleFor(3000);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), nextStarted(settings));
    }

    @Test
    public void removeAppAfterThePinOpensTheUninstallerInARemovalWindow() {
        storedPin("4321");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(ctx, SettingsActivity.class)).setup().get();
        settings.findViewById(R.id.btnRemoveApp).performClick();
        TestWorld.idle();
        enter(pinDialog(settings, "REMOVE_APP_PIN"), "4321");

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestWorld.idle();

        Intent uninstall = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + ctx.getPackageName(), uninstall.getDataString());
        assertTrue(ctx.getSharedPreferences("AppPrefs", 0).getLong("inAppRemovalUntil", 0) > System.currentTimeMillis());
    }
}
