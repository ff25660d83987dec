/*
 * Runs the settings screen: it wires the toolbar and option buttons to click listeners, handles
 * results from activities it starts, and drives the logout and remove-app flows that follow a
 * parent PIN check. A verified PIN leads to one of three paths: uninstall approval, a logout
 * confirmation, or a remove-app dialog. awaitingResult is shared state across these paths. It is
 * saved across recreation and keeps onStop from closing the screen while a started activity has
 * yet to answer. Otherwise the screen finishes whenever it stops. onDestroy dismisses the held
 * dialogs and ends the uninstall-guard re-arm window that this instance opened.
 */
package com.jalrenix.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AutostartHelper;
import com.jalrenix.app.utils.ParentalControlUtils;
import com.jalrenix.app.utils.TamperAlerts;
import com.jalrenix.app.utils.ActivationGuard;

import app.dialogs.ConfirmationDialog;

import java.lang.ref.Reference;

public class SettingsActivity extends AppCompatActivity
        implements listeners.LanguageSelectionListener, listeners.ConfirmationListener,
        listeners.ChangePasswordListener, listeners.PinVerificationListener, listeners.DialogListener {
    /**
     * Passed as the index for the back button's click listener, the same role that 1 to 4 play for
     * the other buttons.
     */
    public static final int INITIAL_VALUE = 0;
    public ImageButton backButton;
    /**
     * Holds the dialog returned by ActivationGuard.showRearmAdminDialog. showRearmOffer checks it so a
     * second offer is not stacked on a showing one, and onDestroy dismisses it.
     */
    public AlertDialog rearmDialog = null;
    /**
     * The remove-app confirmation dialog. Held as a field so
     * {@link #onDestroy()} can dismiss it.
     */
    public AlertDialog removeAppDialog = null;
    /**
     * The last plain notice shown from the settings buttons (the logout-needs-unpairing notice).
     */
    public AlertDialog appDialog = null;

    /**
     * True while an activity started for a result has not answered yet.
     * Keeps {@link #onStop()} from finishing the screen in the meantime.
     */
    public boolean awaitingResult = false;

    /**
     * Whether the screen is started.
     */
    public boolean visible = false;

    /**
     * Set once the logout has begun, so a repeated confirmation does nothing.
     */
    public boolean logoutPending = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restoring the flag means that if the activity is recreated while waiting, the new
            // instance's onStop still won't finish it before the result arrives.
            awaitingResult = savedInstanceState.getBoolean("awaitingResult", false);
        }

        setContentView(R.layout.activity_settings);

        FrameLayout toolbar = findViewById(R.id.toolbar);

        backButton = findViewById(R.id.btnBack);
        backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_back));
        // Each button gets a SettingsClickListener holding this activity and its own index: 0
        // back, 1 language, 2 logout, 3 about, 4 remove app.
        backButton.setOnClickListener(new SettingsClickListener(this, INITIAL_VALUE));

        // The shared toolbar layout's settings button is hidden on this screen.
        findViewById(R.id.btnSettings).setVisibility(View.GONE);

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.settings));

        findViewById(R.id.btnLanguageSelection).setOnClickListener(new SettingsClickListener(this, 1));

        findViewById(R.id.btnLogout).setOnClickListener(new SettingsClickListener(this, 2));

        findViewById(R.id.btnAbout).setOnClickListener(new SettingsClickListener(this, 3));

        findViewById(R.id.btnRemoveApp).setOnClickListener(new SettingsClickListener(this, 4));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate.
        outState.putBoolean("awaitingResult", awaitingResult);
    }

    @Override
    public final void onStart() {
        super.onStart();
        visible = true;
    }

    @Override
    public final void onStop() {
        super.onStop();
        visible = false;
        // A configuration change is skipped because the activity is recreated right away. A
        // pending result is skipped because a finished activity would not receive
        // onActivityResult.
        if (!isChangingConfigurations() && !awaitingResult) {
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        // Dismissing before destruction avoids leaking the dialog window. Any exception from
        // dismiss is swallowed so teardown continues.
        if (rearmDialog != null && rearmDialog.isShowing()) {
            try {
                rearmDialog.dismiss();
            } catch (Exception ignore) {
            }
        }
        rearmDialog = null;
        if (removeAppDialog != null && removeAppDialog.isShowing()) {
            try {
                removeAppDialog.dismiss();
            } catch (Exception ignore) {
            }
        }
        removeAppDialog = null;
        // End the admin re-arm window if this screen opened it and is really leaving.
        if (!isChangingConfigurations()) {
            // The window is treated as open only while rearmTimestamp is non-zero. It is ended
            // only when the stored reference points at this exact instance, so another screen's
            // window is left alone.
            Reference rearmHost = ActivationGuard.sReArmOriginActivity;
            if (ActivationGuard.sReArmSinceMs != 0L && rearmHost != null && rearmHost.get() == this) {
                ActivationGuard.endAdminRearm("the activity that opened the activation screen was destroyed");
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result means the awaited activity has returned.
        awaitingResult = false;

        // Request 4713 returns early: resultCode 1 closes the screen, and the deferred task and
        // re-arm offer below are skipped.
        if (requestCode == 4713) {
            if (resultCode == 1) {
                finish();
            }
            return;
        }
        // Every other request code, known or not, schedules a SettingsDeferredTask with index 1 on
        // the main thread after 1500 ms, ahead of the code-specific handling.
        new Handler(Looper.getMainLooper()).postDelayed(new SettingsDeferredTask(this, 1), 1500L);
        if (requestCode == 4711) {
            ParentalControlUtils.handleUninstallResult(this, resultCode);
            // After the admin result is recorded, the parent may be offered re-arming if admin is
            // still inactive.
            showRearmOffer();
        } else if (requestCode == 4712) {
            // 4712 is the request code that onPinVerified passes to requestUninstallApproval.
            ActivationGuard.handleUninstallApprovalResult(this, resultCode);
        }
    }

    @Override
    public final void onLanguageSelected(String language) {

        // The stored language code, "en" when none is saved.
        String currentLanguage = ParentalControlUtils.getKidSafeString(this,
                "com.jalrenix.app.utils.APP_LANGUAGE",
                "en");

        // Only "English" and "Arabic" are mapped. When the choice matches the current code (for
        // example "Arabic" while "ar" is stored), or any other string arrives, setLocale is
        // skipped but the app is still restarted.
        if (language.equals("English") && !currentLanguage
                .equals("en")) {
            AutostartHelper.setAppLanguage(this, "en");
        } else if (language.equals("Arabic") && !currentLanguage
                .equals("ar")) {
            AutostartHelper.setAppLanguage(this, "ar");
        }

        // Restart the app so the selected language is applied.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // CLEAR_TOP removes activities above the launch activity when it is already in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Declining the logout confirmation changes nothing.
     */
    @Override
    public final void onDecline() {
    }

    @Override
    public final void onConfirm() {
        // logoutPending is never reset here, so after the first confirmation every later one is
        // ignored for this instance's lifetime.
        if (logoutPending) {
            return;
        }
        logoutPending = true;
        long delay;
        // notifyParent returning true gives a 2000 ms delay, and false gives 0 ms, which logs out
        // at once.
        if (TamperAlerts.raiseTamperAlert(this, "parent_logout",
                "Brightnest was logged out from Settings on the child's device after the parent PIN was entered. The device is unprotected until it is paired again.")) {
            delay = 2000L;
        } else {
            delay = 0L;
        }
        if (delay <= 0L) {
            ParentalControlUtils.logout(this);
            return;
        }
        // Give the parent alert time to go out before logging out.
        new Handler(Looper.getMainLooper()).postDelayed(new SettingsDeferredTask(this, 2), delay);
    }

    @Override
    public final void onPasswordChanged(String message) {
    }

    @Override
    public final void onDialogResult(String message) {
    }

    @Override
    public final void onPinVerified() {
        if (ActivationGuard.hasRearmPinDialog(this)) {
            awaitingResult = ActivationGuard.openDeviceAdminActivation(this, 4713);
            return;
        }
        if (ActivationGuard.isUninstallBlocked(this)) {
            // The return value becomes awaitingResult so onStop doesn't finish the screen while
            // the approval activity is in front. The answer comes back through onActivityResult
            // with 4712.
            awaitingResult = ActivationGuard.requestUninstallApproval(this, 4712);
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The PIN was entered for a logout when the logout PIN dialog is still attached.
        boolean parentPinSet = fragmentManager.findFragmentByTag(
                "LOGOUT_PIN"
        ) != null;
        // The logout steps themselves run in this activity's onConfirm.
        if (parentPinSet) {
            ConfirmationDialog confirmationDialog = new ConfirmationDialog();
            Bundle bundle = new Bundle();
            bundle.putString(
                    "com.jalrenix.app.utils.CONFIRMATION_TITLE",
                    getString(R.string.logout) + "?"
            );
            bundle.putString(
                    "com.jalrenix.app.utils.CONFIRMATION_MESSAGE",
                    "You can log back in anytime to manage your " + "child\u2019s device."
            );
            bundle.putString(
                    "com.jalrenix.app.utils.CONFIRMATION_BTN_TEXT",
                    getString(R.string.logout)
            );
            confirmationDialog.setArguments(bundle);
            // Not cancelable, so only the dialog's own buttons close it.
            confirmationDialog.setCancelable(false);
            confirmationDialog.show(
                    getSupportFragmentManager(),
                    "com.jalrenix.app.utils.CONFIRMATION_FRAGMENT_TAG"
            );
        } else {
            // Kept in a field for onDestroy. The cancel button has no listener and only closes the
            // dialog, while the confirm button goes to DialogButtonListener index 1.
            removeAppDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.remove_app_confirm_title)
                    .setMessage(R.string.remove_app_confirm_msg)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.remove_app_confirm_btn, new ConfirmDialogClickListener(this, 1))
                    .show();
        }
    }

    /**
     * Offers the parent to turn uninstall protection back on when device
     * admin is inactive and blocking uninstall is still wanted.
     */
    public final void showRearmOffer() {
        // A dialog cannot be attached to a finishing or destroyed activity.
        if (isFinishing() || isDestroyed()) return;
        // Offered only when device admin is inactive and the "blockUninstall" preference is true,
        // which is the default when it is unset. If the preference read throws, the admin check
        // alone decides.
        boolean shouldOffer = !ActivationGuard.isAdminActive(this);
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            shouldOffer = shouldOffer && prefs.getBoolean("blockUninstall", true);
        } catch (Throwable ignore) {
        }
        if (!shouldOffer) return;
        // Already offered.
        if (rearmDialog != null && rearmDialog.isShowing()) return;
        // No offer while uninstall is currently blocked.
        if (ActivationGuard.isUninstallBlocked(this)) return;
        try {
            // On failure the exception is only logged, and rearmDialog keeps its previous value.
            rearmDialog = ActivationGuard.showRearmAdminDialog(this, new SettingsDeferredTask(this, 0));
        } catch (Exception e) {
            Log.w("SettingsActivity", "re-arm offer could not show: " + e.getMessage());
        }
    }
}
