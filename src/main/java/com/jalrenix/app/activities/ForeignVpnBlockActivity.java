/*
 * Child-side blocking screen with two sets of text, chosen by refreshVpnState: while
 * VpnService.prepare reports that VPN consent is missing it shows the pause-hold copy, and
 * otherwise the foreign-VPN copy. While resumed, it marks itself as foreground, schedules
 * periodicCheck on the main handler and flags its FullScreenGuard window state active. It may also
 * relaunch ChildSignedInActivity to ask for consent, at most once a minute, using timestamps
 * shared with that activity and with PauseHoldManager. Focus changes measure time spent away
 * during the BootEnforcer grant window and end that window when the child comes back with no call
 * in progress.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.services.MainForegroundService;
import com.jalrenix.app.utils.BootEnforcer;
import com.jalrenix.app.utils.GrantWindowStore;
import com.jalrenix.app.utils.ParentalControlUtils;
import com.jalrenix.app.utils.PauseHoldManager;

public class ForeignVpnBlockActivity extends AppCompatActivity {

    // True while VPN consent is missing and the pause-hold copy is shown.
    public boolean vpnBlocked = false;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public TextView titleText;
    public TextView messageText;
    public Button okButton;
    /**
     * The first run is scheduled 1 s after each resume, and any pending run is removed in onPause.
     */
    public final androidx.activity.PeriodicCheckTask periodicCheck = new androidx.activity.PeriodicCheckTask(this, 12);

    // True while this screen is resumed.
    public static volatile boolean isForeground = false;

    // Elapsed-realtime of the last automatic consent request made from this screen.
    public static volatile long lastConsentAlertTime;

    // Elapsed-realtime at which the window lost focus during the phone grant window.
    public long pauseStartTime = 0L;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foreign_vpn_block);
        titleText = findViewById(R.id.txtForeignVpnTitle);
        messageText = findViewById(R.id.txtForeignVpnMessage);
        okButton = findViewById(R.id.btnForeignVpnOk);
        okButton.setOnClickListener(new com.google.android.material.datepicker.ScreenButtonClickListener(this, 6));
        {
            LinearLayout callActions = findViewById(R.id.foreignVpnCallActions);
            if (callActions != null) {
                ParentalControlUtils.populateCallButtons(this, callActions, null);
            }
        }
        getOnBackPressedDispatcher().addCallback(this, new androidx.fragment.app.ProtectedScreenBackCallback(2, this, true));
        {
            Intent initialIntent = getIntent();
            // When the launching intent says a consent-lost alert was already raised, its time is
            // recorded in PauseHoldManager.lastAlertAt on the elapsed-realtime clock. onNewIntent
            // writes the same stamp.
            if (initialIntent != null && initialIntent.getBooleanExtra("com.jalrenix.app.extra.CONSENT_LOST_ALERTED", false)) {
                PauseHoldManager.lastAlertAt = SystemClock.elapsedRealtime();
            }
        }
        // This runs once so the text is set before the first resume, and onResume runs it again.
        refreshVpnState();
    }

    @Override
    public final void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        com.jalrenix.app.utils.FullScreenGuard.scheduleCheck("pause hold", "multi-window mode changed", this);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the launching
        // one.
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra("com.jalrenix.app.extra.CONSENT_LOST_ALERTED", false)) {
            PauseHoldManager.lastAlertAt = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        isForeground = true;
        refreshVpnState();
        // Removing before posting keeps at most one pending periodicCheck, even if onResume runs
        // twice without an onPause between.
        handler.removeCallbacks(periodicCheck);
        handler.postDelayed(periodicCheck, 1000);
        com.jalrenix.app.utils.FullScreenGuard.getWindowState("pause hold").guardEnabled = true;
        com.jalrenix.app.utils.FullScreenGuard.scheduleCheck("pause hold", "resume", this);
        // If the activity is already finishing at this point, no consent request is made.
        if (isFinishing()) return;
        // Request VPN consent again unless a request was made within the last minute.
        long now = SystemClock.elapsedRealtime();
        long lastVpnReq = Math.max(ChildSignedInActivity.lastVpnRequestMillis, lastConsentAlertTime);
        // A request counts as recent when the newer of the two stamps is no later than now and
        // less than 60 s old. Example: last request at 100000 ms and now at 130000 ms gives 30000
        // < 60000, so no new request is sent.
        boolean recentHandoff = lastVpnReq > 0L && now >= lastVpnReq && (now - lastVpnReq) < 60_000L;
        // A new request needs consent still missing, no recent request, and no hold from
        // PauseHoldManager.shouldHold. The stamp is written before requesting, so a quick second
        // resume is throttled.
        if (vpnBlocked && !recentHandoff && !PauseHoldManager.shouldHold(this)) {
            lastConsentAlertTime = now;
            requestVpnConsent("auto");
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Coming back to this screen after leaving it during the phone grant window
        // consumes the grant, unless a call was active or another hold applies.
        try {
            if (hasFocus) {
                // pauseStartTime is non-zero only when focus was lost inside the grant window. It
                // is reset on the first regain, so each absence is judged once.
                if (pauseStartTime > 0) {
                    long awayMs = SystemClock.elapsedRealtime() - pauseStartTime;
                    pauseStartTime = 0;
                    boolean inGrace = SystemClock.elapsedRealtime() < BootEnforcer.unlockGraceUntil;
                    boolean callOut = false;
                    try {
                        android.telephony.TelephonyManager tm =
                                (android.telephony.TelephonyManager) getSystemService(
                                        android.content.Context.TELEPHONY_SERVICE);
                        // Any call state other than idle counts as a call. If reading it throws,
                        // callOut stays false.
                        callOut = tm != null && tm.getCallState() != android.telephony.TelephonyManager.CALL_STATE_IDLE;
                    } catch (Throwable ignored) {
                    }
                    boolean callHoldProxy = BootEnforcer.bootCompleted || MainForegroundService.callHold;
                    // The grant is consumed only while still inside its window, with no call,
                    // neither BootEnforcer.bootCompleted nor MainForegroundService.callHold set,
                    // and at least 500 ms away. Example: focus lost at 10000 ms and regained at
                    // 10300 ms is 300 ms away, so the grant is kept.
                    boolean shouldConsume = inGrace && !callOut && !callHoldProxy && awayMs >= 500L;
                    if (shouldConsume) {
                        // Zeroing these static fields ends the grant window for every other reader
                        // of BootEnforcer as well.
                        BootEnforcer.unlockGraceUntil = 0L;
                        BootEnforcer.lastScreenOffAt = 0L;
                        Log.w("ForeignVpnBlock", "R7e: back on the pause hold after "
                                + awayMs + " ms with no call \u2014 phone grant consumed (the FR2-D1 rule; R7DV-D1)");
                    }
                }
            } else if (SystemClock.elapsedRealtime() < BootEnforcer.unlockGraceUntil) {
                // Focus lost outside the grant window is not timed.
                pauseStartTime = SystemClock.elapsedRealtime();
            }
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("R7e: grant check failed: "), "ForeignVpnBlock");
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        isForeground = false;
        handler.removeCallbacks(periodicCheck);
        com.jalrenix.app.utils.FullScreenGuard.getWindowState("pause hold").guardEnabled = false;
    }

    public final void refreshVpnState() {
        boolean blocked = false;
        try {
            // A non-null result is the consent intent, which means consent is missing. If prepare
            // throws, blocked stays false.
            blocked = VpnService.prepare(this) != null; // null: VPN consent already granted
        } catch (Throwable ignored) {
        }

        // okButton's tag records that the text has been applied once. Without it the first call
        // would return early, since blocked == vpnBlocked when both are false, and the text would
        // never be set.
        if (blocked == vpnBlocked && okButton != null && okButton.getTag() != null) {
            return; // no change — don't re-apply
        }
        vpnBlocked = blocked;
        if (okButton != null) okButton.setTag(Boolean.TRUE);

        if (titleText != null) {
            titleText.setText(blocked ? R.string.pause_hold_title : R.string.foreign_vpn_block_title);
        }
        if (messageText != null) {
            messageText.setText(blocked ? R.string.pause_hold_message : R.string.foreign_vpn_block_message);
        }
        if (okButton != null) {
            okButton.setText(blocked ? R.string.pause_hold_allow : R.string.foreign_vpn_block_ok);
        }
    }

    /**
     * Opens the home screen and then finishes this screen, even if starting home failed.
     */
    public final void goHome() {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
        } catch (Exception e) {
            androidx.activity.result.LogAndTextHelpers.logStepFailure(e, new StringBuilder("home failed: "), "ForeignVpnBlock");
        }
        finish();
    }

    /** Re-opens ChildSignedInActivity and asks it to request VPN consent again. */
    public final void requestVpnConsent(String triggerLabel) {
        try {
            Intent i = new Intent(this, ChildSignedInActivity.class);
            // CLEAR_TOP removes any activities above an existing ChildSignedInActivity in its
            // task, and the extra tells it to request consent again.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("RE_REQUEST_VPN", true);
            // The request is marked before startActivity, so it is recorded even if the launch
            // throws.
            GrantWindowStore.markRequested(this);
            startActivity(i);
            Log.w("ForeignVpnBlock", "D45-b hold: VPN consent requested (" + triggerLabel + ")");
        } catch (Exception e) {
            androidx.activity.result.LogAndTextHelpers.logStepFailure(e, new StringBuilder("D45-b hold: consent request failed: "),
                    "ForeignVpnBlock");
        }
    }
}
