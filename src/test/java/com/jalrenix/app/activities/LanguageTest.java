package com.jalrenix.app.activities;

import static com.jalrenix.app.activities.Flows.account;
import static com.jalrenix.app.activities.Flows.context;
import static com.jalrenix.app.activities.Flows.db;
import static com.jalrenix.app.activities.Flows.follow;
import static com.jalrenix.app.activities.Flows.fragment;
import static com.jalrenix.app.activities.Flows.waitForNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalrenix.app.Device;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.Parent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The language a parent picks in the home screen's menu is the one the relaunched app shows. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /** The launcher's splash screen, run until it moves on; returns the screen it opened. */
    private static <T extends Activity> T launch(Intent intent, Class<T> next) {
        SplashAnimatedActivity splash = follow(intent, SplashAnimatedActivity.class);
        TestWorld.idleFor(1800);
        return follow(shadowOf(splash).getNextStartedActivity(), next);
    }

    /** Picks a row of the language dialog from the home's profile menu; returns the relaunched home. */
    private static ParentSignedInActivity pick(ParentSignedInActivity home, int row) {
        while (shadowOf(home).getNextStartedActivity() != null) { }
        home.findViewById(R.id.layoutProfileHeader).performClick();
        shadowOf((Application) context()).getLatestPopupWindow().getContentView().findViewById(R.id.menuLanguage).performClick();
        TestWorld.idle();
        View dialog = ((DialogFragment) fragment(home, "com.jalrenix.app.utils.LANGUAGE_SELECTION_DIALOG_FRAGMENT_TAG")).getView();
        ((Spinner) dialog.findViewById(R.id.spinnerLanguageEntries)).setSelection(row);
        dialog.findViewById(R.id.btnOkLanguageSelection).performClick();
        TestWorld.idle();
        return launch(shadowOf(home).getNextStartedActivity(), ParentSignedInActivity.class);
    }

    /** Whether a visible view of the screen shows this text. */
    private static boolean shows(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void arabicPickedInTheMenuShowsOnTheRelaunchedHomeAndEnglishComesBack() throws Exception {
        TestWorld.reset();
        Device.installPlayServices();
        String uid = account("pat@example.com", "secret1");
        db("users/parents/" + uid).setValue(new Parent("Pat", "pat@example.com", "India", "5550100"));
        LoginActivity login = launch(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()), LoginActivity.class);
        login.emailField.setText("pat@example.com");
        login.passwordField.setText("secret1");
        login.loginButton.performClick();
        ParentSignedInActivity home = follow(waitForNext(login), ParentSignedInActivity.class);

        home = pick(home, 1);
        assertTrue(shows(home, "أطفالي"));
        assertFalse(shows(home, "My children"));
        assertEquals("إضافة طفل", ((TextView) home.findViewById(R.id.btnEmptyStateAddChild)).getText().toString());

        home = pick(home, 0);
        assertTrue(shows(home, "My children"));
        assertEquals("Add a child", ((TextView) home.findViewById(R.id.btnEmptyStateAddChild)).getText().toString());
    }
}
