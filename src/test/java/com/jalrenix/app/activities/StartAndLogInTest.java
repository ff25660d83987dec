package com.jalrenix.app.activities;

import static com.jalrenix.app.activities.Flows.INFO_TAG;
import static com.jalrenix.app.activities.Flows.account;
import static com.jalrenix.app.activities.Flows.appPrefs;
import static com.jalrenix.app.activities.Flows.context;
import static com.jalrenix.app.activities.Flows.db;
import static com.jalrenix.app.activities.Flows.follow;
import static com.jalrenix.app.activities.Flows.fragment;
import static com.jalrenix.app.activities.Flows.open;
import static com.jalrenix.app.activities.Flows.waitForNext;
import static com.jalrenix.app.activities.Flows.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.UserManager;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.jalrenix.app.Device;
import com.jalrenix.app.NotificationChannelCreator;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.Child;
import com.jalrenix.app.models.Parent;

import app.dialogs.InfoDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/** The app's start (Application, splash) and the log-in screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLogInTest {

    @Before
    public void setUp() {
        TestWorld.reset();
        Device.installPlayServices();
    }

    /** The launcher's splash screen, run until it moves on; returns what it started. */
    private static Intent startFromLauncher() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        SplashAnimatedActivity splash = follow(launch, SplashAnimatedActivity.class);
        TestWorld.idleFor(1800);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private static LoginActivity logIn(String email, String password) {
        LoginActivity login = open(LoginActivity.class, new Intent(context(), LoginActivity.class));
        login.emailField.setText(email);
        login.passwordField.setText(password);
        login.loginButton.performClick();
        return login;
    }

    private static String infoMessage(LoginActivity login) {
        InfoDialogFragment info = (InfoDialogFragment) fragment(login, INFO_TAG);
        assertNotNull("no notice shown", info);
        return info.messageText.getText().toString();
    }

    @Test
    public void startWithNobodySignedInShowsTheLogInForm() {
        // The Application made the notification channels and started Firebase.
        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        NotificationChannel sos = notifications.getNotificationChannel("sos_emergency");
        assertTrue(sos.canBypassDnd());
        assertNotNull(notifications.getNotificationChannel("ring_device"));
        assertNotNull(notifications.getNotificationChannel("com.jalrenix.app.utils.CHANNEL_ID"));
        assertFalse(FirebaseApp.getApps(context()).isEmpty());

        LoginActivity login = follow(startFromLauncher(), LoginActivity.class);
        assertEquals(View.VISIBLE, login.scrollView.getVisibility());
        assertTrue(login.loginButton.isEnabled());

        // The one-time data disclosure: accepting it is the only way out, and it stays accepted.
        Dialog disclosure = ShadowDialog.getLatestDialog();
        assertTrue(disclosure.isShowing());
        disclosure.findViewById(R.id.btnAcceptDisclosure).performClick();
        assertFalse(disclosure.isShowing());
        assertTrue(appPrefs().getBoolean("disclosure_accepted", false));
    }

    @Test
    public void withTheUserStillLockedFirebaseStartsOnlyAtUnlock() {
        NotificationChannelCreator app = (NotificationChannelCreator) context();
        UserManager users = context().getSystemService(UserManager.class);
        FirebaseApp.clearInstancesForTest();
        shadowOf(users).setUserUnlocked(false);
        app.onCreate();
        assertTrue(FirebaseApp.getApps(context()).isEmpty());

        shadowOf(users).setUserUnlocked(true);
        context().sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        TestWorld.idle();
        assertFalse(FirebaseApp.getApps(context()).isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_USER_UNLOCKED)).isEmpty());
    }

    @Test
    public void logInOfAParentOpensTheParentHomeAndTheNextStartGoesStraightThere() throws Exception {
        String uid = account("pat@example.com", "secret1");
        db("users/parents/" + uid).setValue(new Parent("Pat", "pat@example.com", "India", "5550100"));
        db("users/childs/kid1").setValue(new Child("Kim", "kim@example.com", "pat@example.com", "India", "5550101"));

        LoginActivity login = logIn("Pat@Example.com", "secret1");
        ParentSignedInActivity home = follow(waitForNext(login), ParentSignedInActivity.class);
        TestWorld.idle();
        assertEquals(1, home.adapter.getItemCount());
        assertTrue(login.isFinishing());
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
        assertEquals("parent", appPrefs().getString("userType", null));

        assertEquals(ParentSignedInActivity.class.getName(), startFromLauncher().getComponent().getClassName());
    }

    @Test
    public void aParentSignedInAtAStartStaysAParentAtTheNextLogIn() throws Exception {
        String uid = account("pat@example.com", "secret1");
        db("users/parents/" + uid).setValue(new Parent("Pat", "pat@example.com", "India", "5550100"));
        // Right after sign-up (from the first run's log-in screen) the parent is signed in and
        // remembered as nothing yet.
        open(LoginActivity.class, new Intent(context(), LoginActivity.class));
        FirebaseAuth.getInstance().signInWithEmailAndPassword("pat@example.com", "secret1");
        LoginActivity atStart = follow(startFromLauncher(), LoginActivity.class);
        follow(waitForNext(atStart), ParentSignedInActivity.class);

        // A start while signed in, then a log-out (the menu's confirmed answer) and a log-in.
        ParentSignedInActivity home = follow(startFromLauncher(), ParentSignedInActivity.class);
        home.onConfirm();
        LoginActivity again = follow(waitForNext(home), LoginActivity.class);
        again.emailField.setText("pat@example.com");
        again.passwordField.setText("secret1");
        // Starts left over from the home screens (the full-screen-intent settings page) are
        // consumed first, so the next one read is the log-in's answer.
        while (shadowOf(again).getNextStartedActivity() != null) { }
        again.loginButton.performClick();
        assertEquals(ParentSignedInActivity.class.getName(), waitForNext(again).getComponent().getClassName());
        assertEquals("parent", appPrefs().getString("userType", null));
        assertNull(Flows.read("users/childs/" + uid));
    }

    @Test
    public void logInOfAChildOpensTheChildHome() throws Exception {
        String uid = account("kim@example.com", "secret1");
        db("users/childs/" + uid + "/email").setValue("kim@example.com");

        LoginActivity login = logIn("kim@example.com", "secret1");
        assertEquals(ChildSignedInActivity.class.getName(), waitForNext(login).getComponent().getClassName());
        assertEquals("child", appPrefs().getString("userType", null));
        assertEquals(ChildSignedInActivity.class.getName(), startFromLauncher().getComponent().getClassName());
    }

    @Test
    public void theChildRecordCheckReadsTheWholeRecordFromTheDatabaseServer() throws Exception {
        // A record without an email: the SDK's read of users/childs/<uid>/email finds nothing, and
        // the REST read of the whole record (ChildVerifyTask) finds the child.
        String uid = account("lee@example.com", "secret1");
        db("users/childs/" + uid + "/name").setValue("Lee");

        LoginActivity login = logIn("lee@example.com", "secret1");
        assertEquals(ChildSignedInActivity.class.getName(), waitForNext(login).getComponent().getClassName());
        assertEquals("child", appPrefs().getString("userType", null));
    }

    @Test
    public void withTheDatabaseServerOutOfReachTheSdkReadDecides() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TestWorld.pointDatabaseAt("http://127.0.0.1:" + closedPort);
        String uid = account("lee@example.com", "secret1");
        db("users/childs/" + uid + "/name").setValue("Lee");

        LoginActivity login = logIn("lee@example.com", "secret1");
        waitUntil(() -> FirebaseAuth.getInstance().getCurrentUser() == null);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(View.VISIBLE, login.scrollView.getVisibility());
    }

    @Test
    public void anAccountWithNeitherRecordIsSignedOutAndStays() throws Exception {
        account("nobody@example.com", "secret1");

        LoginActivity login = logIn("nobody@example.com", "secret1");
        waitUntil(() -> FirebaseAuth.getInstance().getCurrentUser() == null);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.scrollView.getVisibility());
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndRemembersOnlyTheEmail() {
        account("pat@example.com", "secret1");
        LoginActivity login = open(LoginActivity.class, new Intent(context(), LoginActivity.class));
        login.rememberMeBox.setChecked(true);
        login.emailField.setText("pat@example.com");
        login.passwordField.setText("wrong-one");
        login.loginButton.performClick();
        TestWorld.idle();

        assertEquals("The password is wrong.", infoMessage(login));
        assertNull(fragment(login, "com.jalrenix.app.utils.LOADING_FRAGMENT"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Remember me: the next log-in screen has the email typed in, never the password.
        LoginActivity again = open(LoginActivity.class, new Intent(context(), LoginActivity.class));
        assertTrue(again.rememberMeBox.isChecked());
        assertEquals("pat@example.com", again.emailField.getText().toString());
        assertEquals("", appPrefs().getString("com.jalrenix.app.utils.PASSWORD", null));
    }

    @Test
    public void theChosenLanguageIsApplied() {
        appPrefs().edit().putString("com.jalrenix.app.utils.APP_LANGUAGE", "ar")
                .putBoolean("com.jalrenix.app.utils.LANGUAGE_SELECTED", true).apply();
        LoginActivity login = open(LoginActivity.class, new Intent(context(), LoginActivity.class));
        assertEquals("ar", login.getResources().getConfiguration().locale.getLanguage());
        assertEquals("تسجيل الدخول", login.loginButton.getText().toString());
    }

    @Test
    public void anInvalidEmailOrPasswordIsMarkedOnItsFieldAndNotSent() {
        account("pat@example.com", "secret1");
        LoginActivity login = logIn("pat@example", "secret1");
        assertEquals(login.getString(R.string.enter_valid_email), login.emailField.getError().toString());

        login.emailField.setText("pat@example.com");
        login.passwordField.setText("12345");
        login.loginButton.performClick();
        TestWorld.idle();
        assertEquals(login.getString(R.string.enter_valid_password), login.passwordField.getError().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(fragment(login, "com.jalrenix.app.utils.LOADING_FRAGMENT"));
    }

    @Test
    public void offlineTheFormShowsANoticeAndDoesNotSignIn() {
        account("pat@example.com", "secret1");
        ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String offline = context().getString(R.string.you_re_offline_ncheck_your_connection_and_try_again);

        LoginActivity login = open(LoginActivity.class, new Intent(context(), LoginActivity.class));
        assertEquals(View.VISIBLE, login.scrollView.getVisibility());
        assertEquals(offline, infoMessage(login));
        ((InfoDialogFragment) fragment(login, INFO_TAG)).okButton.performClick();
        TestWorld.idle();

        login.emailField.setText("pat@example.com");
        login.passwordField.setText("secret1");
        login.loginButton.performClick();
        TestWorld.idle();
        assertEquals(offline, infoMessage(login));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void withoutPlayServicesTheFormIsDisabled() {
        shadowOf(context().getPackageManager()).removePackage("com.google.android.gms");
        LoginActivity login = open(LoginActivity.class, new Intent(context(), LoginActivity.class));
        assertFalse(login.loginButton.isEnabled());
        assertFalse(login.forgotPasswordView.isEnabled());
        assertEquals(login.getString(R.string.please_download_google_play_services), infoMessage(login));
    }

    @Test
    public void theQrButtonAndAPairingLinkOpenTheQrSetup() {
        LoginActivity login = open(LoginActivity.class, new Intent(context(), LoginActivity.class));
        login.findViewById(R.id.btnScanQrSetup).performClick();
        assertEquals(QrScanSetupActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pairing.example/setup?pc=K7Q2M9"));
        link.setPackage(context().getPackageName());
        Intent resolved = new Intent(link).setClassName(context(), LoginActivity.class.getName());
        LoginActivity fromLink = open(LoginActivity.class, resolved);
        Intent setup = shadowOf(fromLink).getNextStartedActivity();
        assertEquals(QrScanSetupActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals("K7Q2M9", setup.getStringExtra("SETUP_CODE"));
    }
}
