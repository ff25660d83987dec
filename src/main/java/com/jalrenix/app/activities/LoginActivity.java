/*
 * Entry screen for sign-in. On first run it signs out and clears the cached identity, shows a
 * one-time data disclosure dialog, applies the app language, and wires the log-in button to the
 * email sign-in, the forgot-password link to the recovery dialog (both EmailSignInClickListener),
 * the sign-up link to the mode selection. onStart decides what the user sees: offline shows
 * the form with a notice, an existing Firebase user goes to checkMode, and otherwise the form is
 * revealed. checkMode shows a non-cancelable loading dialog and passes the uid and that dialog to
 * AppHealthUtils.verifyChildRecord through a UserLoadCallback. If Play Services is unavailable,
 * the form controls are disabled.
 */
package com.jalrenix.app.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import callbacks.UserLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.KeyboardAwareResizer;
import com.jalrenix.app.utils.AutostartHelper;
import com.jalrenix.app.utils.ParentalControlUtils;
import app.dialogs.InfoDialogFragment;
import app.dialogs.LoadingDialogFragment;
import listeners.AuthCallback;

import java.util.Locale;

public class LoginActivity extends AppCompatActivity implements AuthCallback {
  public static final int initialValue = 0;

  public FirebaseAuth auth;
  // Views mapped to IDs for 'activity_login'

  public TextView forgotPasswordView;
  public Button loginButton;
  public CheckBox rememberMeBox;
  public EditText emailField;
  public EditText passwordField;
  /**
   * Uid of the signed-in Firebase user, set in onStart; when it is null, checkMode reads it from
   * auth again.
   */
  public String currentUid;
  /**
   * Mirrors the stored AUTO_LOGIN flag; it sets the remember-me box and decides whether the saved
   * email is prefilled.
   */
  public boolean autoLogin;
  public FragmentManager fragmentManager;
  // Hidden until the login state is known; also used for keyboard-aware resizing
  public ScrollView scrollView;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // First run: clear any previous sign-in
    android.content.SharedPreferences config =
        getSharedPreferences("AppConfig", MODE_PRIVATE);
    // Defaults to true, so a fresh install or cleared data runs the reset below once and then
    // stores false.
    boolean firstRun = config.getBoolean("is_first_run", true);

    if (firstRun) {
      FirebaseAuth.getInstance().signOut();

      ParentalControlUtils.clearCachedIdentity(this);

      config.edit()
          .putBoolean("is_first_run", false)
          .apply();
    }

    String defaultLang = "en";
    String lang = ParentalControlUtils.getKidSafeString(this, "com.jalrenix.app.utils.APP_LANGUAGE", defaultLang);
    boolean hasLang = ParentalControlUtils.readKidSafeBoolean(this, "com.jalrenix.app.utils.LANGUAGE_SELECTED", false);
    // With a stored choice, the stored language (or en if none) is written back and applied.
    // Without one, the device's default language is applied while the stored value (or en) is
    // written back and the flag stays false.
    if (hasLang) {
      ParentalControlUtils.putKidSafeString(this, "com.jalrenix.app.utils.APP_LANGUAGE", lang);
      ParentalControlUtils.putKidSafeBoolean(this, "com.jalrenix.app.utils.LANGUAGE_SELECTED", true);
      AutostartHelper.setAppLanguage(this, lang);
    } else {
      String appLang = Locale.getDefault().getLanguage();
      AutostartHelper.setAppLanguage(this, appLang);
      ParentalControlUtils.putKidSafeString(this, "com.jalrenix.app.utils.APP_LANGUAGE", lang);
      ParentalControlUtils.putKidSafeBoolean(this, "com.jalrenix.app.utils.LANGUAGE_SELECTED", false);
    }

    setContentView(R.layout.activity_login);



    android.content.SharedPreferences appPrefs =
        getSharedPreferences("AppPrefs", MODE_PRIVATE);

    // Shown on every launch until the accept button stores true; back and outside touches can't
    // close it, so accepting is the only way out.
    boolean accepted = appPrefs.getBoolean("disclosure_accepted", false);

    if (!accepted) {
      final Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.dialog_data_disclosure);
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);

      if (dialog.getWindow() != null) {

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Custom width: 92% of screen width
        int width = (int)(getResources().getDisplayMetrics().widthPixels * 0.92);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setLayout(width, height);
      }

      TextView txtPrivacyLink =
          dialog.findViewById(R.id.txtPrivacyPolicyLink);

      Button btnAccept =
          dialog.findViewById(R.id.btnAcceptDisclosure);

      txtPrivacyLink.setOnClickListener(v -> {
        String url = "https://policy.example/privacy-policy.html";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      });

      btnAccept.setOnClickListener(v -> {
        appPrefs.edit()
            .putBoolean("disclosure_accepted", true)
            .apply();
        dialog.dismiss();
      });

      dialog.show();
    }

    fragmentManager = getSupportFragmentManager();
    auth = FirebaseAuth.getInstance();
    FirebaseDatabase.getInstance().getReference("users");

    // Map Views
    emailField = findViewById(R.id.txtLogInEmail);
    passwordField = findViewById(R.id.txtLogInPassword);
    forgotPasswordView = findViewById(R.id.txtForgotPassword);
    ProgressBar progressBar = findViewById(R.id.progressBar);
    rememberMeBox = findViewById(R.id.checkBoxRememberMe);
    loginButton = findViewById(R.id.btnLogin);
    scrollView = findViewById(R.id.loginScrollView);
    // Kept invisible until onStart or checkMode knows whether a signed-in user exists, so the form
    // doesn't flash before a redirect.
    if (scrollView != null) scrollView.setVisibility(android.view.View.INVISIBLE);

    // Keyboard-aware hero compression
    float dp = getResources().getDisplayMetrics().density;
    ScrollView loginSv   = scrollView;
    android.view.View loginContent = findViewById(R.id.loginContent);
    android.view.View loginHero    = findViewById(R.id.loginHero);
    // Hero heights in pixels for the normal and compact layouts; at density 3.0 these are 630 and
    // 288 px.
    int heroFull    = Math.round(210 * dp);
    int heroCompact = Math.round(96  * dp);
    // The resizer is attached only when all three views exist in the layout.
    if (loginSv != null && loginContent != null && loginHero != null) {
      loginSv.getViewTreeObserver().addOnGlobalLayoutListener(
              new KeyboardAwareResizer(loginSv, loginHero, loginContent,
                      heroFull, heroCompact));
    }

    loginButton.setOnClickListener((v) -> performLogin());
    forgotPasswordView.setOnClickListener((v) -> resetPassword());
    View signUpLink = findViewById(R.id.txtSignUp);
    if (signUpLink != null) signUpLink.setOnClickListener((v) -> openSignUp());
    // QR / first-time setup button
    View btnScan = findViewById(R.id.btnScanQrSetup);
    if (btnScan != null) {
      btnScan.setOnClickListener(v -> {
        Intent i = new Intent(LoginActivity.this, QrScanSetupActivity.class);
        startActivity(i);
      });
    }

    // Handle an incoming QR deep link
    Intent launch = getIntent();
    // A launch whose data URI carries a non-empty pc query parameter forwards that value to
    // QrScanSetupActivity as SETUP_CODE; a missing or empty parameter does nothing.
    if (launch != null && launch.getData() != null) {
      String setupCode = launch.getData().getQueryParameter("pc");
      if (setupCode != null && !setupCode.isEmpty()) {
        Intent deep = new Intent(LoginActivity.this, QrScanSetupActivity.class);
        deep.putExtra("SETUP_CODE", setupCode);
        startActivity(deep);
      }
    }

    autoLogin = ParentalControlUtils.readKidSafeBoolean(this, "com.jalrenix.app.utils.AUTO_LOGIN", false);
    rememberMeBox.setChecked(autoLogin);
    // Every creation overwrites any stored password with an empty string and resets its encrypted
    // flag, so only the email survives between launches.
    ParentalControlUtils.putKidSafeString(this, "com.jalrenix.app.utils.PASSWORD", "");
    ParentalControlUtils.putKidSafeBoolean(this, "PASSWORD_ENCRYPTED", false); // Clean state
    String savedEmail = ParentalControlUtils.getKidSafeString(this, "com.jalrenix.app.utils.EMAIL", "");
    if (autoLogin) emailField.setText(savedEmail);

    // Check Play Services
    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    int result = apiAvailability.isGooglePlayServicesAvailable(this);
    boolean useGoogleLogin = false;
    if (result != ConnectionResult.SUCCESS) {
      if (apiAvailability.isUserResolvableError(result)) {
        // The resolution dialog is shown only for errors the user can fix, but the info dialog and
        // disabled controls below apply to every failure.
        apiAvailability.getErrorDialog(this, result, 2404).show();
      }
      useGoogleLogin = false;
    } else {
      useGoogleLogin = true;
    }
    if (!useGoogleLogin) {
      showInfoDialog(getString(R.string.please_download_google_play_services));
      loginButton.setEnabled(false);
      loginButton.setClickable(false);
      forgotPasswordView.setEnabled(false);
      forgotPasswordView.setClickable(false);
      rememberMeBox.setEnabled(false);
      rememberMeBox.setClickable(false);
    }
  }

  @Override
  public final void onStart() {
    super.onStart();
    // Being offline wins over everything: the form is revealed, a notice is shown, and no user
    // check runs until the next onStart.
    if (!AppHealthUtils.isNetworkConnected(this)) {
      if (scrollView != null) scrollView.setVisibility(android.view.View.VISIBLE);
      try {
        showInfoDialog(getResources().getString(R.string.you_re_offline_ncheck_your_connection_and_try_again));
      } catch (Exception e) {
        Log.e("LoginActivityTAG", "Failed to show offline dialog", e);
      }
      return;
    }
    FirebaseUser user = auth.getCurrentUser();
    // A signed-in user skips the form; scrollView stays hidden while checkMode runs.
    if (user != null) {
      user.getEmail();
      currentUid = user.getUid();
      checkMode();
      return;
    }
    if (scrollView != null) scrollView.setVisibility(android.view.View.VISIBLE);
  }

  private void performLogin() {
    new EmailSignInClickListener(this, 0).onClick(loginButton);
  }

  /** Sign-up starts with the choice of a parent or a child account. */
  private void openSignUp() {
    startActivity(new Intent(this, ModeSelectionActivity.class));
  }


  private void resetPassword() {
    new EmailSignInClickListener(this, 1).onClick(forgotPasswordView);
  }


  public final void checkMode() {



    // checkMode can be reached after the activity has started closing, where showing a fragment
    // would fail, so it stops here.
    if (isFinishing() || isDestroyed()) {
      android.util.Log.w("LoginActivityTAG", "checkMode: activity is finishing/destroyed, aborting");
      return;
    }

    // Show loading dialog while the user record is loaded
    LoadingDialogFragment loading = new LoadingDialogFragment();
    // A failure to show the dialog is only logged, and the check still goes on.
    try {
      loading.setCancelable(false);
      loading.show(fragmentManager, "com.jalrenix.app.utils.LOADING_FRAGMENT");
    } catch (Exception ex) {
      android.util.Log.e("LoginActivityTAG", "checkMode: failed to show loading dialog", ex);
    }

    // When no uid is known and auth has no user either, the loading dialog is dismissed, sign-out
    // and identity clearing run, and the form is shown instead of calling verifyChildRecord.
    if (currentUid == null) {
      FirebaseUser fbUser = auth.getCurrentUser();
      if (fbUser == null) {
        try {
          loading.dismissAllowingStateLoss();
          stopLoadingFragment(loading);
        } catch (Exception ignored) {
        }
        auth.signOut();
        ParentalControlUtils.clearCachedIdentity(this);
        if (this.scrollView != null) {
          scrollView.setVisibility(android.view.View.VISIBLE);
        }
        return;
      }

      currentUid = fbUser.getUid();
    }

    // Verify the child record for this user
    AppHealthUtils.verifyChildRecord(currentUid, new UserLoadCallback(this, loading));
  }


  public final void showInfoDialog(String message) {
    InfoDialogFragment fragment = new InfoDialogFragment();
    Bundle args = new Bundle();
    args.putString("com.jalrenix.app.utils.INFORMATION_MESSAGE", message);
    fragment.setArguments(args);
    // Non-cancelable, so back presses and outside touches do not close the notice.
    fragment.setCancelable(false);
    fragment.show(getSupportFragmentManager(), "com.jalrenix.app.utils.INFORMATION_DIALOG_FRAGMENT_TAG");
  }

  public final void stopLoadingFragment(LoadingDialogFragment fragment) {
    try {
      // dismissAllowingStateLoss avoids the exception a plain dismiss throws after state has been
      // saved; any other failure is only logged.
      fragment.dismissAllowingStateLoss();
    } catch (Exception fragmentEx) {
      android.util.Log.e("LoginActivityTAG", "stopLoadingFragment: failed to dismiss", fragmentEx);
    }
  }
}
