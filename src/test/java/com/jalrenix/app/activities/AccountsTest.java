package com.jalrenix.app.activities;

import static com.jalrenix.app.activities.Flows.account;
import static com.jalrenix.app.activities.Flows.context;
import static com.jalrenix.app.activities.Flows.db;
import static com.jalrenix.app.activities.Flows.follow;
import static com.jalrenix.app.activities.Flows.fragment;
import static com.jalrenix.app.activities.Flows.open;
import static com.jalrenix.app.activities.Flows.read;
import static com.jalrenix.app.activities.Flows.waitForNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.firebase.auth.AccountStore;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.jalrenix.app.Device;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.Parent;

import app.dialogs.ConfirmationDialog;
import app.dialogs.ExtraDetailsDialog;
import app.dialogs.RecoverPasswordDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Mode selection, sign-up of parents and children, email verification, password recovery. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private String parentUid;

    @Before
    public void setUp() {
        TestWorld.reset();
        Device.installPlayServices();
        parentUid = account("pat@example.com", "secret1");
        db("users/parents/" + parentUid).setValue(new Parent("Pat", "pat@example.com", "India", "5550100"));
    }

    /** From the log-in screen through the mode selection to the sign-up form of that mode. */
    private static SignUpActivity signUpForm(boolean parent) {
        LoginActivity login = open(LoginActivity.class, new Intent(context(), LoginActivity.class));
        login.findViewById(R.id.txtSignUp).performClick();
        ModeSelectionActivity mode = follow(shadowOf(login).getNextStartedActivity(), ModeSelectionActivity.class);
        assertFalse(mode.continueButton.isEnabled());
        mode.findViewById(parent ? R.id.layoutParentCard : R.id.layoutChildCard).performClick();
        assertEquals(ContextCompat.getColor(mode, R.color.primary_blue),
                (parent ? mode.parentCard : mode.childCard).getStrokeColor());
        assertEquals(ContextCompat.getColor(mode, R.color.border_color),
                (parent ? mode.childCard : mode.parentCard).getStrokeColor());
        mode.continueButton.performClick();
        assertTrue(mode.isFinishing());
        Intent next = shadowOf(mode).getNextStartedActivity();
        if (!parent) {
            ChildSignUpActivity child = follow(next, ChildSignUpActivity.class);
            assertTrue(child.isFinishing());
            next = shadowOf(child).getNextStartedActivity();
        }
        return follow(next, SignUpActivity.class);
    }

    private static void fill(SignUpActivity form, String name, String email, String password) {
        form.nameField.setText(name);
        form.emailField.setText(email);
        form.passwordField.setText(password);
        form.phoneField.setText("5550199");
    }

    /** Signs up without a picture: the image prompt is answered "no", so the default avatar is used. */
    private static void signUpWithoutPicture(SignUpActivity form) {
        form.findViewById(R.id.btnSignUp).performClick();
        TestWorld.idle();
        ConfirmationDialog prompt = (ConfirmationDialog) fragment(form, "com.jalrenix.app.utils.CONFIRMATION_FRAGMENT_TAG");
        assertEquals(form.getString(R.string.would_you_love_to_add_a_profile_image), prompt.bodyText.getText().toString());
        prompt.cancelButton.performClick();
        TestWorld.idle();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> node(String path) {
        return (Map<String, Object>) read(path);
    }

    @Test
    public void aParentSignsUpFromTheLogInScreenWithAPicture() {
        SignUpActivity form = signUpForm(true);
        assertEquals("Sign Up as Parent", ((android.widget.TextView) form.findViewById(R.id.txtSignUpRole)).getText().toString());
        assertEquals(View.GONE, form.findViewById(R.id.layoutParentEmail).getVisibility());

        // The picture comes from the device's picker (one the device holds as a resource: a
        // decoded content or file picture needs --add-opens java.io under Robolectric on JDK 17).
        form.findViewById(R.id.imgProfile).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri picture = Uri.parse("android.resource://" + context().getPackageName() + "/" + R.drawable.ic_lion);
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));

        fill(form, "Sam  ", "Sam@Example.com", "secret2");
        form.findViewById(R.id.btnSignUp).performClick();
        TestWorld.idle();

        follow(shadowOf(form).getNextStartedActivity(), AccountVerificationActivity.class);
        assertTrue(form.isFinishing());
        String uid = FirebaseAuth.getInstance().getUid();
        Map<String, Object> parent = node("users/parents/" + uid);
        assertEquals("Sam", parent.get("name"));
        assertEquals("sam@example.com", parent.get("email"));
        assertEquals("India", parent.get("country"));
        assertEquals("5550199", parent.get("phoneNumber"));
        Uri stored = FirebaseStorage.getInstance().getReference("profileImages").child(uid + "_profileImage")
                .getDownloadUrl().getResult();
        assertEquals(stored.toString(), parent.get("profileImage"));
    }

    @Test
    public void aChildSignsUpWithItsParentsEmailAndIsLinked() {
        SignUpActivity form = signUpForm(false);
        assertFalse(form.isParent);
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutParentEmail).getVisibility());
        fill(form, "Kim", "kim@example.com", "secret3");
        form.parentEmailField.setText("Pat@example.com ");
        TestWorld.idleFor(500);
        assertTrue("the live check found the parent", form.sosAlertsListener);
        form.ageField.setText("9");
        signUpWithoutPicture(form);

        follow(shadowOf(form).getNextStartedActivity(), AccountVerificationActivity.class);
        String uid = FirebaseAuth.getInstance().getUid();
        Map<String, Object> child = node("users/childs/" + uid);
        assertEquals("kim@example.com", child.get("email"));
        assertEquals("pat@example.com", child.get("parentEmail"));
        assertEquals("9", child.get("age"));
        assertEquals(parentUid, child.get("parentUid"));
        assertEquals("balanced", node("users/childs/" + uid + "/contentFilteringPolicy").get("presetMode"));
        assertEquals(Boolean.TRUE, read("users/parents/" + parentUid + "/childs/" + uid));
        assertNotNull(read("users/childs/" + uid + "/profileImage"));
    }

    @Test
    public void aChildWithAnUnknownParentEmailIsRolledBack() {
        SignUpActivity form = signUpForm(false);
        fill(form, "Kim", "kim@example.com", "secret3");
        form.parentEmailField.setText("nobody@example.com");
        TestWorld.idleFor(500);
        assertFalse(form.sosAlertsListener);
        form.ageField.setText("9");
        signUpWithoutPicture(form);

        assertEquals(form.getString(R.string.this_email_isnt_registered_as_parent), form.parentEmailField.getError().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse("the account was deleted",
                FirebaseAuth.getInstance().signInWithEmailAndPassword("kim@example.com", "secret3").isSuccessful());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void invalidFieldsAndATakenEmailEndAsTheCodeSays() {
        SignUpActivity form = signUpForm(false);
        fill(form, "A name of sixteen", "kim@example.com", "secret3");
        form.parentEmailField.setText("pat@example.com");
        form.findViewById(R.id.btnSignUp).performClick();
        assertEquals(form.getString(R.string.name_validation), form.nameField.getError().toString());

        form.nameField.setText("Kim");
        form.ageField.setText("2");
        form.findViewById(R.id.btnSignUp).performClick();
        assertEquals("Enter a valid age (3-60)", form.ageField.getError().toString());

        form.ageField.setText("9");
        form.emailField.setText("pat@example.com");
        signUpWithoutPicture(form);
        assertEquals("The email address is already in use by another account.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertNull(fragment(form, "com.jalrenix.app.utils.LOADING_FRAGMENT"));
    }

    @Test
    public void theVerificationMailIsSentTheResendButtonCountsDownAndAVerifiedUserGoesOnToLogIn() {
        SignUpActivity form = signUpForm(true);
        fill(form, "Sam", "sam@example.com", "secret2");
        signUpWithoutPicture(form);
        AccountVerificationActivity verify = follow(shadowOf(form).getNextStartedActivity(), AccountVerificationActivity.class);
        assertNull(shadowOf(verify).getNextStartedActivity());
        TestWorld.idle();
        assertEquals(verify.getString(R.string.verification_email_sent_it_may_be_within_your_drafts),
                ShadowToast.getTextOfLatestToast());

        android.widget.Button resend = verify.findViewById(R.id.btnVerify);
        assertFalse(resend.isEnabled());
        TestWorld.idleFor(10_000);
        assertEquals("50", resend.getText().toString());
        TestWorld.idleFor(60_000);
        assertTrue(resend.isEnabled());
        assertEquals(verify.getString(R.string.resend_verification_email), resend.getText().toString());
        resend.performClick();
        assertFalse(resend.isEnabled());

        // The user opens the link in the mail, then comes back to the screen.
        assertTrue(AccountStore.openVerificationLink("sam@example.com"));
        AccountVerificationActivity again = open(AccountVerificationActivity.class, new Intent(verify.getIntent()));
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRecoveryDialogSendsTheResetMailOnlyForAValidEmail() {
        LoginActivity login = open(LoginActivity.class, new Intent(context(), LoginActivity.class));
        login.forgotPasswordView.performClick();
        TestWorld.idle();
        RecoverPasswordDialog dialog = (RecoverPasswordDialog) fragment(login, "com.jalrenix.app.utils.RECOVER_PASSWORD_FRAGMENT");
        dialog.emailInput.setText("pat@example");
        dialog.getView().findViewById(R.id.btnRecoverPassword).performClick();
        assertEquals(login.getString(R.string.enter_valid_email), dialog.emailInput.getError().toString());
        assertTrue(dialog.isAdded());

        dialog.emailInput.setText("nobody@example.com");
        dialog.getView().findViewById(R.id.btnRecoverPassword).performClick();
        TestWorld.idle();
        assertEquals("There is no account with this email address.", ShadowToast.getTextOfLatestToast());

        login.forgotPasswordView.performClick();
        TestWorld.idle();
        dialog = (RecoverPasswordDialog) fragment(login, "com.jalrenix.app.utils.RECOVER_PASSWORD_FRAGMENT");
        dialog.emailInput.setText("pat@example.com");
        dialog.getView().findViewById(R.id.btnRecoverPassword).performClick();
        TestWorld.idle();
        assertEquals("A password reset link was sent to pat@example.com", ShadowToast.getTextOfLatestToast());
        assertNull(fragment(login, "com.jalrenix.app.utils.RECOVER_PASSWORD_FRAGMENT"));
    }

    @Test
    public void aChildSigningUpWithGoogleCompletesItsDetailsAndIsLinked() throws Exception {
        Device.addGoogleAccount("kim.g@example.com");
        SignUpActivity form = signUpForm(false);
        form.findViewById(R.id.btnSignUpWithGoogle).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(29, signIn.requestCode);
        // The account picker returns the account the device holds.
        shadowOf(form).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        TestWorld.idle();

        ExtraDetailsDialog details = (ExtraDetailsDialog) fragment(form, "GoogleExtraDetailsDialogFragment");
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.layoutParentEmail).getVisibility());
        details.parentEmailField.setText("someone@example.com");
        TestWorld.idle();
        details.getView().findViewById(R.id.btnSubmitDetails).performClick();
        assertEquals(form.getString(R.string.this_email_isnt_registered_as_parent), details.parentEmailField.getError().toString());

        details.parentEmailField.setText("pat@example.com");
        details.childAgeField.setText("10");
        details.txtPhoneNumber.setText("5550123");
        TestWorld.idle();
        details.getView().findViewById(R.id.btnSubmitDetails).performClick();
        TestWorld.idle();

        // Google has verified the address: the verification screen goes on to log-in, which opens
        // the child's home.
        AccountVerificationActivity verify = follow(shadowOf(form).getNextStartedActivity(), AccountVerificationActivity.class);
        LoginActivity login = follow(shadowOf(verify).getNextStartedActivity(), LoginActivity.class);
        assertEquals(ChildSignedInActivity.class.getName(), waitForNext(login).getComponent().getClassName());
        String uid = FirebaseAuth.getInstance().getUid();
        Map<String, Object> child = node("users/childs/" + uid);
        assertEquals("kim.g@example.com", child.get("email"));
        assertEquals("10", child.get("age"));
        assertEquals("5550123", child.get("phoneNumber"));
        assertEquals(parentUid, child.get("parentUid"));
    }

    @Test
    public void cancellingTheDetailsAfterGoogleSignInRemovesTheNewAccount() {
        Device.addGoogleAccount("sam.g@example.com");
        SignUpActivity form = signUpForm(true);
        form.findViewById(R.id.btnSignUpWithGoogle).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        TestWorld.idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        ExtraDetailsDialog details = (ExtraDetailsDialog) fragment(form, "GoogleExtraDetailsDialogFragment");
        assertEquals(View.GONE, details.getView().findViewById(R.id.layoutParentEmail).getVisibility());
        details.getView().findViewById(R.id.btnCancelDetails).performClick();
        TestWorld.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("Sign-up cancelled or required details missing.", ShadowToast.getTextOfLatestToast());
        assertNull(fragment(form, "GoogleExtraDetailsDialogFragment"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void googleSignUpWithNoAccountOnTheDeviceFails() {
        SignUpActivity form = signUpForm(true);
        form.findViewById(R.id.btnSignUpWithGoogle).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        TestWorld.idle();
        assertEquals(form.getString(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
