package com.jalrenix.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.Parent;
import com.jalrenix.app.utils.ParentalControlUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * The parent's account: the profile menu of the home screen and the dialogs it opens
 * (profile, change password, language, log-out, delete account) and the About screen. The parent is
 * signed in through the Auth stand-in with the node SignUpActivity writes, and the password the
 * log-in keeps (listeners.TaskCompleteListener) is in the kid-safe store.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentAccountTest {
    private static final String EMAIL = "mom@example.com";
    private static final String PASSWORD = "secret1";
    private final Context ctx = ApplicationProvider.getApplicationContext();
    private String uid;
    private ParentSignedInActivity home;

    @Before
    public void setUp() {
        TestWorld.reset();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(EMAIL, PASSWORD);
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase.getInstance().getReference("users/parents").child(uid)
                .setValue(new Parent("Mom", EMAIL, "India", "+91 5550000"));
        ParentalControlUtils.putKidSafeString(ctx, "com.jalrenix.app.utils.PASSWORD", PASSWORD);
        home = Robolectric.buildActivity(ParentSignedInActivity.class,
                new Intent(ctx, ParentSignedInActivity.class)).setup().get();
        TestWorld.idle();
        while (shadowOf(home).getNextStartedActivity() != null) { }
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(Locale.US);
    }

    /** Opens the profile popup from the header and taps one of its items. */
    private void menu(int item) {
        home.findViewById(R.id.layoutProfileHeader).performClick();
        PopupWindow popup = shadowOf((android.app.Application) ctx).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(item).performClick();
        assertFalse(popup.isShowing());
        TestWorld.idle();
    }

    private View dialogView(String tag) {
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog.getView() != null ? dialog.getView() : dialog.getDialog().getWindow().getDecorView();
    }

    private static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    private static CharSequence error(View root, int id) {
        return ((EditText) root.findViewById(id)).getError();
    }

    private Object read(String path) {
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { out[0] = s.getValue(); }
            @Override public void onCancelled(DatabaseError e) { }
        });
        TestWorld.idle();
        return out[0];
    }

    private static boolean canSignIn(String password) {
        return FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, password).isSuccessful();
    }

    private String nextStarted() {
        Intent next = shadowOf(home).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void profileShowsTheParentsDetails() {
        menu(R.id.menuProfile);

        View profile = dialogView("ProfileDetailsDialogFragment");
        assertEquals("Mom", ((TextView) profile.findViewById(R.id.txtParentNameDetails)).getText().toString());
        assertEquals(EMAIL, ((TextView) profile.findViewById(R.id.txtParentEmailDetails)).getText().toString());
        assertEquals("India", ((TextView) profile.findViewById(R.id.txtParentCountryDetails)).getText().toString());
        assertEquals("+91 5550000", ((TextView) profile.findViewById(R.id.txtParentPhoneDetails)).getText().toString());
        profile.findViewById(R.id.btnDismissDetails).performClick();
        TestWorld.idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("ProfileDetailsDialogFragment"));
    }

    @Test
    public void changePasswordChecksTheFieldsThenUpdatesTheAccountAndReturnsToLogIn() {
        menu(R.id.menuProfile);
        dialogView("ProfileDetailsDialogFragment").findViewById(R.id.btnChangePasswordDetails).performClick();
        TestWorld.idle();
        View change = dialogView("com.jalrenix.app.utils.PASSWORD_CHANGING_DIALOG_FRAGMENT_TAG");

        type(change, R.id.txtOldPassword, "secret9");
        type(change, R.id.txtNewPassword, "newpass1");
        type(change, R.id.txtNewPasswordConfirmation, "newpass1");
        change.findViewById(R.id.btnChangePassword).performClick();
        assertEquals(ctx.getString(R.string.wrong_password), error(change, R.id.txtOldPassword).toString());

        type(change, R.id.txtOldPassword, PASSWORD);
        type(change, R.id.txtNewPassword, "short");
        change.findViewById(R.id.btnChangePassword).performClick();
        assertEquals(ctx.getString(R.string.enter_valid_password), error(change, R.id.txtNewPassword).toString());

        type(change, R.id.txtNewPassword, "newpass1");
        type(change, R.id.txtNewPasswordConfirmation, "newpass2");
        change.findViewById(R.id.btnChangePassword).performClick();
        assertEquals(ctx.getString(R.string.new_password_doesnt_match), error(change, R.id.txtNewPasswordConfirmation).toString());
        assertTrue(canSignIn(PASSWORD));

        type(change, R.id.txtNewPasswordConfirmation, "newpass1");
        change.findViewById(R.id.btnChangePassword).performClick();
        TestWorld.idle();

        assertEquals(ctx.getString(R.string.password_updated), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextStarted());
        assertFalse(canSignIn(PASSWORD));
        assertTrue(canSignIn("newpass1"));
    }

    @Test
    public void languageIsStoredAppliedAndTheAppRelaunched() {
        menu(R.id.menuLanguage);
        View language = dialogView("com.jalrenix.app.utils.LANGUAGE_SELECTION_DIALOG_FRAGMENT_TAG");
        Spinner spinner = language.findViewById(R.id.spinnerLanguageEntries);
        assertEquals(0, spinner.getSelectedItemPosition());

        spinner.setSelection(1);
        language.findViewById(R.id.btnOkLanguageSelection).performClick();
        TestWorld.idle();

        assertEquals("ar", ParentalControlUtils.getKidSafeString(ctx, "com.jalrenix.app.utils.APP_LANGUAGE", "en"));
        assertEquals("ar", Locale.getDefault().getLanguage());
        assertEquals(SplashAnimatedActivity.class.getName(), nextStarted());
    }

    @Test
    public void logOutAsksFirstThenSignsOutToLogIn() {
        menu(R.id.menuLogout);
        View confirm = dialogView("com.jalrenix.app.utils.CONFIRMATION_FRAGMENT_TAG");
        assertEquals(ctx.getString(R.string.logout) + "?", ((TextView) confirm.findViewById(R.id.txtConfirmationTitle)).getText().toString());
        confirm.findViewById(R.id.btnCancelConfirm).performClick();
        TestWorld.idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextStarted());

        menu(R.id.menuLogout);
        dialogView("com.jalrenix.app.utils.CONFIRMATION_FRAGMENT_TAG").findViewById(R.id.btnConfirm).performClick();
        TestWorld.idleFor(1000);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), nextStarted());
        assertTrue(home.isFinishing());
    }

    @Test
    public void deleteAccountNeedsTheBoxAndTheRightPasswordThenRemovesAccountAndNode() {
        menu(R.id.menuProfile);
        dialogView("ProfileDetailsDialogFragment").findViewById(R.id.btnDeleteAccountDetails).performClick();
        TestWorld.idle();
        View delete = dialogView("com.jalrenix.app.utils.ACCOUNT_DELETE_DIALOG_FRAGMENT_TAG");
        View button = delete.findViewById(R.id.btnDeleteAccount);

        type(delete, R.id.txtDeleteAccountPassword, "secret9");
        assertFalse(button.isEnabled());
        delete.findViewById(R.id.checkConfirmDelete).performClick();
        assertTrue(button.isEnabled());
        button.performClick();
        TestWorld.idle();
        assertEquals(ctx.getString(R.string.wrong_password), error(delete, R.id.txtDeleteAccountPassword).toString());
        assertNotNull(read("users/parents/" + uid));

        type(delete, R.id.txtDeleteAccountPassword, PASSWORD);
        button.performClick();
        TestWorld.idle();

        assertNull(read("users/parents/" + uid));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(canSignIn(PASSWORD));
        assertEquals(ctx.getString(R.string.account_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }

    @Test
    public void aboutOpensItsScreenWhoseMenuOffersTheLanguage() {
        menu(R.id.menuAboutApp);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals(ctx.getString(R.string.about), ((TextView) about.findViewById(R.id.txtTitle)).getText().toString());
        about.findViewById(R.id.btnSettings).performClick();
        shadowOf((android.app.Application) ctx).getLatestPopupWindow().getContentView().findViewById(R.id.menuLanguage).performClick();
        TestWorld.idle();
        assertNotNull(about.getSupportFragmentManager().findFragmentByTag("com.jalrenix.app.utils.LANGUAGE_SELECTION_DIALOG_FRAGMENT_TAG"));

        about.findViewById(R.id.btnBack).performClick();
        assertTrue(about.isFinishing());
    }
}
