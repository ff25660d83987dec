/*
 * Collects sign-up details, validates them field by field, creates a Firebase Auth account (email
 * and password, or a Google credential), then writes the user's record under "users" in the
 * Realtime Database and stores a profile image. Click listeners start validateAndSignUp, which
 * creates the account when every check passes and hands completion to AccountDeleteHolder.
 * onUserAuthenticated then sets userId, which saveUserRecord and uploadProfileImage both need. For
 * a child it first looks up the parent by email. Fields such as isParent, googleSignIn and
 * avatarUri are shared by these steps, and they decide between the parent and child paths and
 * between the Google and email paths.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import account.AccountDeleteHolder;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.Child;
import com.jalrenix.app.models.Parent;

import de.hdodenhof.circleimageview.CircleImageView;

import app.dialogs.ConfirmationDialog;
import app.dialogs.InfoDialogFragment;
import dialogs.InfoDialogListener;
import app.dialogs.LoadingDialogFragment;

import java.util.HashMap;
import java.util.Locale;

public class SignUpActivity extends AppCompatActivity
        implements listeners.ConfirmationListener, InfoDialogListener, app.dialogs.ExtraDetailsCallback {
    public static final int INITIAL_VALUE = 0;
    public FragmentManager fragmentManager;

    public EditText emailField, passwordField, nameField, phoneField, parentEmailField, ageField;
    public AutoCompleteTextView countryField;
    /**
     * Chooses the layout text, which fields are validated, and whether records go under "parents"
     * or "childs". onCreate sets it from the PARENT_SIGN_UP extra (absent means a parent).
     */
    public boolean isParent = true;
    /**
     * The picked image, the Google photo, or the default resource URI set by onDecline. Null means
     * no image has been chosen yet, which makes validation ask about adding one.
     */
    public Uri avatarUri;

    public CircleImageView profileImage;
    /**
     * When true, saveUserRecord takes email and name from the Firebase user, and
     * uploadProfileImage stores the Google photo URL when no image was picked.
     */
    public boolean googleSignIn = false;
    public boolean sosAlertsListener = false;

    public FirebaseAuth auth;
    /**
     * Set in onUserAuthenticated from the signed-in user. It is the key for the database records
     * and part of the storage file name, so it must be set before saving or uploading.
     */
    public String userId;
    public DatabaseReference databaseRef;
    public StorageReference storageRef;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        fragmentManager = getSupportFragmentManager();
        // The mode chosen before this screen: ChildSignUpActivity passes false, a parent needs none.
        isParent = getIntent().getBooleanExtra("com.jalrenix.app.utils.PARENT_SIGN_UP", true);
        TextView txtSignUpRole = findViewById(R.id.txtSignUpRole);
        profileImage = findViewById(R.id.imgProfile);
        emailField = findViewById(R.id.txtSignUpEmail);
        if (isParent) {
            txtSignUpRole.setText("Sign Up as Parent");
            profileImage.setImageResource(R.drawable.ic_lion);
            emailField.setHint("Your Email Address");
        } else {
            txtSignUpRole.setText("Sign Up as Child");
            profileImage.setImageResource(R.drawable.ic_baby_animal);
            emailField.setHint("Child's Email Address");
        }

        // Listener indices used in this method: 0 back, 1 country field, 2 profile image, 3 sign
        // up, 4 Google sign-up.
        findViewById(R.id.btnBack).setOnClickListener(
                new SignUpClickListener(this, 0));

        auth = FirebaseAuth.getInstance();
        // Parent and child records live under this node in the "parents" and "childs" children.
        databaseRef = FirebaseDatabase.getInstance().getReference("users");
        storageRef = FirebaseStorage.getInstance().getReference("profileImages");

        parentEmailField = findViewById(R.id.txtParentEmail);
        // Handler and pending-task slot shared with the parent email watcher.
        final Handler emailValidationHandler =
                new Handler(Looper.getMainLooper());
        // A one-element array gives the watcher a mutable Runnable slot shared with this scope,
        // beside the handler it posts on.
        final Runnable[] pendingEmailValidation = {null};
        parentEmailField.addTextChangedListener(
                new DebouncedTextWatcher(this, pendingEmailValidation, emailValidationHandler));

        ageField = findViewById(R.id.txtChildAge);

        if (!isParent) {
            parentEmailField.setVisibility(View.VISIBLE);
            findViewById(R.id.layoutParentEmail).setVisibility(View.VISIBLE);
            // Parent email and age are shown only for child sign-up, and only then are they
            // validated.
            ageField.setVisibility(View.VISIBLE);
            findViewById(R.id.layoutChildAge).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutParentEmail).setVisibility(View.GONE);
            findViewById(R.id.layoutChildAge).setVisibility(View.GONE);
        }

        passwordField = findViewById(R.id.txtSignUpPassword);
        nameField = findViewById(R.id.txtSignUpName);

        // Setting Up Country Field
        // Country Dropdown Setup
        countryField = findViewById(R.id.txtCountry);
        // The first entry is preselected below.
        String[] countries = {
                "India", "United States", "United Kingdom", "Canada", "Australia",
                "United Arab Emirates", "Saudi Arabia", "Germany"};

        // Setting Adapter to Dropdown
        ArrayAdapter<String> countryAdapter =
                new ArrayAdapter<>(this, R.layout.item_dropdown, countries);

        countryField.setAdapter(countryAdapter);

        // Set Default Selected Country
        countryField.setText(countries[0], false);

        // Open Dropdown on Click
        countryField.setOnClickListener(
                new SignUpClickListener(this, 1));

        phoneField = findViewById(R.id.txtPhoneNumber);

        profileImage.setOnClickListener(
                new SignUpClickListener(this, 2));

        Button btnSignUp = findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(
                new SignUpClickListener(this, 3));

        Button btnSignUpWithGoogle =
                findViewById(R.id.btnSignUpWithGoogle);
        btnSignUpWithGoogle.setOnClickListener(
                new SignUpClickListener(this, 4));

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Set the profile image
        if (requestCode == 59 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Only a successful pick with a data URI replaces the avatar. It is uploaded later in
            // uploadProfileImage.
            avatarUri = data.getData();
            profileImage.setImageURI(avatarUri);
        }

        // Handle Google Sign-In result
        if (requestCode == 29) {
            // getResult throws ApiException when Google sign-in failed, and that leads to the
            // toast below.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                account.getId();
                // Got an ID Token from Google
                AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
                // Completion goes to AuthCompleteListener with index 2.
                auth.signInWithCredential(credential)
                        .addOnCompleteListener(this, new CompletionListener(this, 2));
            } catch (
                    ApiException e) {
                // Google Sign-In failed
                Toast.makeText(this, getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }



    // Validate and Sign Up
    public final void validateAndSignUp(String email, String password) {

        // A name is valid when it is non-empty and at most 15 characters, so a 16-character name
        // is rejected.
        String name = nameField.getText().toString();
        boolean isNameValid = name.length() <= 15 && !name.equals("");
        boolean signUpOk = false ;

        // Checks run in order: name, email, parent email, age, password, avatar, network. Only the
        // first failure sets an error and takes focus, so each attempt reports one problem.
        if (!isNameValid){
            nameField.setError(getString(R.string.name_validation));
            nameField.requestFocus();
        } else if (!com.jalrenix.app.utils.AppHealthUtils.isValidEmail(emailField.getText().toString())) {
            emailField.setError(getString(R.string.enter_valid_email));
            emailField.requestFocus();
        }
        else if (!isParent && !com.jalrenix.app.utils.AppHealthUtils.isValidEmail(parentEmailField.getText().toString())) {
            parentEmailField.setError(getString(R.string.enter_valid_email));
            parentEmailField.requestFocus();
        } else {
            boolean isAgeValid = true;
            if (!isParent) {
                String ageStr = ageField.getText().toString().trim();
                if (ageStr.isEmpty()) {
                    ageField.setError("Age is required");
                    ageField.requestFocus();
                    isAgeValid = false;
                } else {
                    try {
                        int ageInt = Integer.parseInt(ageStr);
                        // The bounds are inclusive: "3" and "60" pass, while "2" or "61" fail.
                        // Non-numeric input such as "ten" fails in the catch below.
                        if (ageInt < 3 || ageInt > 60) {
                            ageField.setError("Enter a valid age (3-60)");
                            ageField.requestFocus();
                            isAgeValid = false;
                        }
                    } catch (NumberFormatException e) {
                        ageField.setError("Enter a valid age");
                        ageField.requestFocus();
                        isAgeValid = false;
                    }
                }
            }
            // An invalid age has already been reported on its field.
            if (isAgeValid) {
                if (!com.jalrenix.app.utils.AppHealthUtils.isValidPassword(passwordField.getText().toString())) {
                    passwordField.setError(getString(R.string.enter_valid_password));
                    passwordField.requestFocus();
                } else if (avatarUri == null) {
                    ConfirmationDialog confirmationDialog = new ConfirmationDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("com.jalrenix.app.utils.CONFIRMATION_MESSAGE", getString(R.string.would_you_love_to_add_a_profile_image));
                    confirmationDialog.setArguments(bundle);
                    confirmationDialog.setCancelable(false);
                    confirmationDialog.show(fragmentManager, "com.jalrenix.app.utils.CONFIRMATION_FRAGMENT_TAG");
                } else if (!com.jalrenix.app.utils.AppHealthUtils.isNetworkConnected(this)) {
                    showOfflineDialog();
                } else {
                    signUpOk = true ;
                }
            }
        }
        // signUpOk becomes true only in the final else, when every check has passed.
        if (signUpOk) {
            // Show Loading Overlay
            DialogFragment loadingDialog = new LoadingDialogFragment();
            loadingDialog.setCancelable(false);
            loadingDialog.show(fragmentManager, "com.jalrenix.app.utils.LOADING_FRAGMENT");

            // Uses the email and password arguments, not the fields directly. AccountDeleteHolder
            // receives the loading dialog along with index 3.
            auth.createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this, new AccountDeleteHolder(this, loadingDialog, 3));
        }
    }

    // Show "You're offline" dialog
    public final void showOfflineDialog() {
        // Shown when validation finds no network. The dialog can't be cancelled by tapping outside
        // it.
        DialogFragment offlineDialog = new InfoDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.jalrenix.app.utils.INFORMATION_MESSAGE",
                getResources().getString(R.string.you_re_offline_ncheck_your_connection_and_try_again));
        offlineDialog.setArguments(bundle);
        offlineDialog.setCancelable(false);
        offlineDialog.show(getSupportFragmentManager(),
                "com.jalrenix.app.utils.INFORMATION_DIALOG_FRAGMENT_TAG");
    }

    // Save user details to database
    public final void saveUserRecord(String parentEmail, boolean isParent) {

        // Country and phone are trimmed in both the Google and email paths.
        String country = countryField.getText().toString().trim();
        String phoneNumber = phoneField.getText().toString().trim();

        String email;
        String name;

        // In the email path, the address is lowercased and only trailing whitespace is stripped
        // from the name, so "Sam  " becomes "Sam" while leading spaces stay.
        if (googleSignIn) {
            email = auth.getCurrentUser().getEmail();
            name = auth.getCurrentUser().getDisplayName();
        } else {
            email = emailField.getText().toString().toLowerCase(Locale.ROOT);
            name = nameField.getText().toString().replaceAll("\\s+$", "");
        }

        if (isParent) {
            Parent parent = new Parent(name, email, country, phoneNumber);
            // Stored at users/parents/<userId>, which needs userId already set.
            databaseRef.child("parents").child(userId).setValue(parent);

        } else {
            Child child = new Child(name, email, parentEmail, country, phoneNumber);
            // The age is stored as the trimmed text typed, not as a number.
            child.setAge(ageField.getText().toString().trim());
            databaseRef.child("childs").child(userId).setValue(child);

            // Seed the default content-filtering policy for the new child.
            java.util.HashMap<String, Object> defaultPolicy = new java.util.HashMap<>();
            defaultPolicy.put("presetMode", "balanced");

            java.util.HashMap<String, Boolean> categories = new java.util.HashMap<>();
            categories.put("adultContent", true);
            categories.put("onlineDating", true);
            categories.put("onlineGambling", true);
            categories.put("unsafeWebsites", true);
            categories.put("shortVideoApps", true);
            categories.put("socialMedia", false);
            categories.put("gaming", false);
            categories.put("videoStreaming", false);
            categories.put("messagingChat", false);
            defaultPolicy.put("categories", categories);

            java.util.HashMap<String, Object> advancedSafety = new java.util.HashMap<>();
            advancedSafety.put("safeSearch", true);
            advancedSafety.put("youtubeRestrictedMode", true);
            defaultPolicy.put("advancedSafety", advancedSafety);

            // setValue replaces the whole node at its path, so this write must follow the child
            // record write. Written the other way round, the child record would overwrite the
            // policy.
            databaseRef.child("childs").child(userId).child("contentFilteringPolicy").setValue(defaultPolicy);
        }
    }

    // Handle user authentication
    public final void onUserAuthenticated(String parentEmail) {
        // Assumes a signed-in user is present once authentication has completed.
        userId = auth.getCurrentUser().getUid();
        if (!isParent) {
            // Lowercasing and trimming match the lowercase form saveUserRecord stores for email
            // sign-ups. The query result goes to SnapshotDispatchListener with index 2, which also
            // receives the normalised email.
            String email = parentEmail.toLowerCase(Locale.ROOT).trim();

            databaseRef.child("parents").orderByChild("email").equalTo(email)
                    .addListenerForSingleValueEvent(new SnapshotDispatchListener(2, this, email));
        } else {
            // A parent needs no lookup, so the record, the image, and the move to the email
            // verification (which goes on to login) happen immediately.
            saveUserRecord(parentEmail, isParent);
            uploadProfileImage(isParent);
            Intent intent = new Intent(this, AccountVerificationActivity.class);
            startActivity(intent);
            finish();
        }
    }

    // Upload profile image or use Google photo
    public final void uploadProfileImage(boolean isParent) {
        // There are two cases. Google with no chosen avatar stores the Google photo URL. Otherwise,
        // including Google with a chosen avatar, avatarUri is uploaded.
        if (googleSignIn && avatarUri == null) {
            // Use Google profile image
            avatarUri = auth.getCurrentUser().getPhotoUrl();

            // A Google account may have no profile photo.
            if (avatarUri != null) {
                if (isParent) {
                    databaseRef.child("parents").child(userId).child("profileImage").setValue(avatarUri.toString());
                } else {
                    databaseRef.child("childs").child(userId).child("profileImage").setValue(avatarUri.toString());
                }
            }
        } else {
            // Upload custom avatar or default image
            StorageReference imageRef = storageRef.child(userId + "_profileImage");

            // avatarUri is set by this point in the email path, because validation stops at the
            // image prompt until it has a picked or default URI. The file goes to
            // profileImages/<userId>_profileImage.
            imageRef.putFile(avatarUri)
                    .addOnSuccessListener(new ImageUploadListener(this, imageRef, isParent))
                    .addOnFailureListener(new ImageUploadFailureListener(this));
        }
    }

    @Override
    public final void onDecline() {
        // After the default avatar is set, rerunning validation gets past the image check.
        avatarUri = Uri.parse("android.resource://" + getPackageName() + "/drawable/ic_default_avatar");
        validateAndSignUp(emailField.getText().toString().toLowerCase(), passwordField.getText().toString());
    }

    @Override
    public final void onConfirm() {
        // Sign-up does not continue. The user must pick an image and press sign up again.
        profileImage.requestFocus();
        Toast.makeText(SignUpActivity.this, getString(R.string.please_add_a_profile_image),
                Toast.LENGTH_SHORT).show();
    }

}
