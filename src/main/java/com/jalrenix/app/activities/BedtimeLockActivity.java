/*
 * The child's full-screen bedtime lock. It stays over everything (shown over the keyguard, system
 * bars hidden, thin touch shields over the status and navigation bar edges, the notification shade
 * collapsed again and again by BedtimeLockLoopRunnable mode 2) until the parent's bedtime window is
 * over, and still lets the child call for help:
 *  - the parent's emergency contacts and, when the parent allows them, the emergency services
 *    (placeCall, with a SIM choice when the phone has more than one);
 *  - the system emergency dialer;
 *  - an incoming call can be answered or declined while incoming calls are allowed.
 * During a call the lock steps aside (grantActive, shields off, an in-call view with a timer) and
 * comes back when the call ends (CallStateListener, BedtimeLockTask and BedtimeLockLoopRunnable
 * mode 1). The bedtime policy comes from MainForegroundService, which starts this screen.
 */
package com.jalrenix.app.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.services.MainForegroundService;
import com.jalrenix.app.utils.ContactPhones;
import com.jalrenix.app.utils.ParentalControlUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BedtimeLockActivity extends AppCompatActivity {
    private static final String TAG = "BedtimeLock";

    /** True while the lock is up (read by the accessibility guard and the call steps). */
    public static volatile boolean visible;
    /** True while a call the lock allowed is running, so the guards let the call screens through. */
    public static volatile boolean grantActive;
    /** True while the lock shows its call view (read by FullScreenGuard). */
    public static volatile boolean callFlowActive;

    public boolean callInProgress;
    /** Set once the phone was seen ringing or off-hook, so a later idle state means the call ended. */
    public boolean callEndRequested;
    /** elapsedRealtime when the call connected, 0 when none; drives the call timer. */
    public long connectedAt;
    /** elapsedRealtime when a call was started or answered from the lock; 60 s without a call ends it. */
    public long callStartTime;
    public boolean servicesExpanded;
    /** The in-call window added over everything while a call runs, or null. */
    public View lockOverlayView;
    public TextView callTimerText;
    public TextView callStatusText;

    public final Handler timerHandler = new Handler(Looper.getMainLooper());
    public Runnable timerRunnable;
    public final Handler callCheckHandler = new Handler(Looper.getMainLooper());
    public Runnable callCheckRunnable;
    public final Handler uiRefreshHandler = new Handler(Looper.getMainLooper());

    private Runnable uiRefreshRunnable;
    private final Runnable bedtimeEndCheck = this::checkBedtimeOver;
    private View bedtimeSection;
    private View callSection;
    private View incomingCallView;
    private TextView callNameText;
    private TextView incomingCallerText;
    private Button answerButton;
    /** Shown as the caller line of the next outgoing call. */
    private String pendingCallLabel;
    private final List<View> touchShields = new ArrayList<>();
    private CallStateListener callStateListener;
    private PhoneStateListener ringWatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        setContentView(R.layout.activity_bedtime_lock);

        bedtimeSection = findViewById(R.id.layoutBedtimeSection);
        callSection = findViewById(R.id.layoutCallSection);
        incomingCallView = findViewById(R.id.layoutIncomingCall);
        callNameText = findViewById(R.id.txtCallName);
        callStatusText = findViewById(R.id.txtCallStatus);
        callTimerText = findViewById(R.id.txtCallTimer);
        incomingCallerText = findViewById(R.id.txtIncomingCaller);
        answerButton = findViewById(R.id.btnAnswerCall);

        String message = MainForegroundService.lockMessage;
        if (message != null && !message.trim().isEmpty()) {
            ((TextView) findViewById(R.id.txtBedtimeMessage)).setText(message);
        }
        String until = MainForegroundService.lastBedtimeEnd;
        TextView untilText = findViewById(R.id.txtBedtimeUntil);
        if (until != null && !until.trim().isEmpty()) {
            untilText.setText(getString(R.string.act_bedtime_until, until));
        } else {
            untilText.setVisibility(View.GONE);
        }
        fillEmergencyContacts(findViewById(R.id.layoutEmergencyContacts));
        fillEmergencyServices(findViewById(R.id.layoutDefaultServices), findViewById(R.id.txtToggleServices));
        findViewById(R.id.btnEmergencyDialer).setOnClickListener(new BedtimeLockClickListener(this, 1));
        findViewById(R.id.btnEndCall).setOnClickListener(new BedtimeLockClickListener(this, 2));
        findViewById(R.id.btnDeclineCall).setOnClickListener(new BedtimeLockClickListener(this, 0));

        timerRunnable = new BedtimeLockLoopRunnable(this, 0);
        callCheckRunnable = new BedtimeLockLoopRunnable(this, 1);
        uiRefreshRunnable = new BedtimeLockLoopRunnable(this, 2);
        listenForCalls();

        visible = true;
        showBedtimeSection();
        uiRefreshHandler.post(uiRefreshRunnable);
        // The screen may go dark after a while; the lock stays.
        uiRefreshHandler.postDelayed(new BedtimeLockRunnable(this, 1), 30_000L);
        uiRefreshHandler.postDelayed(bedtimeEndCheck, 60_000L);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (checkBedtimeOver()) return;
        visible = true;
        if (!callInProgress) {
            hideSystemUi();
            addTouchShields();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Brought back to the front (after a call or by the service): rebuild the lock.
        if (!callInProgress) uiRefreshHandler.post(new BedtimeLockRunnable(this, 2));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !callInProgress) hideSystemUi();
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the bedtime lock.
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Home or recents: come straight back unless a call is running.
        if (!callInProgress && !grantActive && !isFinishing()) {
            try {
                startActivity(new Intent(this, BedtimeLockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            } catch (Exception e) {
                Log.w(TAG, "could not come back to the front: " + e.getMessage());
            }
        }
    }

    @Override
    public void onDestroy() {
        uiRefreshHandler.removeCallbacksAndMessages(null);
        timerHandler.removeCallbacksAndMessages(null);
        callCheckHandler.removeCallbacksAndMessages(null);
        stopListeningForCalls();
        removeTouchShields();
        removeLockOverlay();
        if (!isChangingConfigurations()) {
            visible = false;
            callFlowActive = false;
        }
        super.onDestroy();
    }

    public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // ── Lock views ────────────────────────────────────────────────────────────

    public void showBedtimeSection() {
        callFlowActive = false;
        bedtimeSection.setVisibility(View.VISIBLE);
        callSection.setVisibility(View.GONE);
        incomingCallView.setVisibility(View.GONE);
        callTimerText.setVisibility(View.GONE);
        hideSystemUi();
    }

    public void showCallingUi(String label) {
        callFlowActive = true;
        bedtimeSection.setVisibility(View.GONE);
        incomingCallView.setVisibility(View.GONE);
        callSection.setVisibility(View.VISIBLE);
        callNameText.setText(label);
        callStatusText.setText(R.string.act_bedtime_calling);
        callTimerText.setText("00:00");
        callTimerText.setVisibility(View.GONE);
        callStartTime = SystemClock.elapsedRealtime();
        callCheckHandler.removeCallbacks(callCheckRunnable);
        callCheckHandler.postDelayed(callCheckRunnable, 1000L);
    }

    public void removeIncomingCallView() {
        incomingCallView.setVisibility(View.GONE);
    }

    private void showIncomingCallView(String number) {
        String label = null;
        if (number != null && !number.isEmpty()) {
            label = ContactPhones.findParentName(number, emergencyContactsJson());
            if (label == null) label = number;
        }
        if (label == null) label = getString(R.string.act_bedtime_unknown_caller);
        incomingCallerText.setText(label);
        answerButton.setOnClickListener(new ActionClickListener(1, this, label));
        incomingCallView.setVisibility(View.VISIBLE);
    }

    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /** Takes the in-call window off the screen, if one is up. */
    public void removeLockOverlay() {
        View overlay = lockOverlayView;
        lockOverlayView = null;
        if (overlay == null) return;
        try {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlay);
        } catch (Exception e) {
            Log.w(TAG, "in-call window already gone: " + e.getMessage());
        }
    }

    /**
     * Covers the status bar and navigation bar edges with windows that swallow every touch, so the
     * shade and the system buttons can't be reached. Needs the draw-over-apps permission.
     */
    public void addTouchShields() {
        if (!touchShields.isEmpty() || !Settings.canDrawOverlays(this)) return;
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (wm == null) return;
        addShield(wm, Gravity.TOP, systemBarHeight("status_bar_height", 32));
        addShield(wm, Gravity.BOTTOM, systemBarHeight("navigation_bar_height", 48));
    }

    private void addShield(WindowManager wm, int gravity, int height) {
        View shield = new View(this);
        shield.setBackgroundColor(Color.TRANSPARENT);
        shield.setOnTouchListener(new TouchBlocker(0));
        int type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        try {
            wm.addView(shield, params);
            touchShields.add(shield);
        } catch (Exception e) {
            Log.w(TAG, "touch shield not added: " + e.getMessage());
        }
    }

    private int systemBarHeight(String dimenName, int fallbackDp) {
        int id = getResources().getIdentifier(dimenName, "dimen", "android");
        int height = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
        return height > 0 ? height : dp(fallbackDp);
    }

    public void removeTouchShields() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        for (View shield : touchShields) {
            try {
                wm.removeView(shield);
            } catch (Exception ignored) {
            }
        }
        touchShields.clear();
    }

    // ── Calls ─────────────────────────────────────────────────────────────────

    /** Calls number (labelled label on the call view); asks which SIM to use when there are several. */
    public void placeCall(String number, String label) {
        if (number == null || number.trim().isEmpty()) return;
        pendingCallLabel = label != null && !label.trim().isEmpty() ? label : number;
        callInProgress = true;
        grantActive = true;
        removeTouchShields();
        List<PhoneAccountHandle> handles = callAccounts();
        if (handles.size() > 1) {
            CharSequence[] names = new CharSequence[handles.size()];
            TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
            for (int i = 0; i < handles.size(); i++) {
                PhoneAccount account = null;
                try {
                    account = tm.getPhoneAccount(handles.get(i));
                } catch (Exception ignored) {
                }
                names[i] = account != null && account.getLabel() != null ? account.getLabel() : "SIM " + (i + 1);
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.act_bedtime_choose_sim)
                    .setItems(names, new ChildDialogClickListener(this, number, handles, 0))
                    .setNegativeButton(android.R.string.cancel, new ConfirmDialogClickListener(this, 0))
                    .setCancelable(false)
                    .show();
        } else {
            dialNumber(number, handles.isEmpty() ? null : handles.get(0));
        }
    }

    /** Places the call through handle (null: the default account), or opens the dialer without the call permission. */
    public void dialNumber(String number, PhoneAccountHandle handle) {
        callInProgress = true;
        grantActive = true;
        callEndRequested = false;
        removeTouchShields();
        showCallingUi(pendingCallLabel != null ? pendingCallLabel : number);
        pendingCallLabel = null;
        Uri uri = Uri.fromParts("tel", number, null);
        try {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                Bundle extras = new Bundle();
                if (handle != null) extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
                ((TelecomManager) getSystemService(TELECOM_SERVICE)).placeCall(uri, extras);
            } else {
                startActivity(new Intent(Intent.ACTION_DIAL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception e) {
            Log.w(TAG, "call could not be placed: " + e.getMessage());
            endCall();
        }
    }

    /** Hangs up; when no call ever reached the phone, the lock comes back at once. */
    public void endCall() {
        try {
            if (Build.VERSION.SDK_INT >= 28
                    && checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
                if (tm != null) tm.endCall();
            }
        } catch (Exception e) {
            Log.w(TAG, "endCall failed: " + e.getMessage());
        }
        if (!callEndRequested) {
            callInProgress = false;
            grantActive = false;
            connectedAt = 0L;
            timerHandler.removeCallbacks(timerRunnable);
            callCheckHandler.removeCallbacks(callCheckRunnable);
            removeLockOverlay();
            showBedtimeSection();
            visible = true;
            addTouchShields();
        }
    }

    private List<PhoneAccountHandle> callAccounts() {
        try {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
                List<PhoneAccountHandle> handles = tm != null ? tm.getCallCapablePhoneAccounts() : null;
                if (handles != null) return handles;
            }
        } catch (Exception e) {
            Log.w(TAG, "call accounts unavailable: " + e.getMessage());
        }
        return new ArrayList<>();
    }

    private void listenForCalls() {
        callStateListener = new CallStateListener(this);
        ringWatcher = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String number) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (!callInProgress && !MainForegroundService.disableIncomingCallsStatic) showIncomingCallView(number);
                } else if (state == TelephonyManager.CALL_STATE_IDLE && !callInProgress) {
                    uiRefreshHandler.post(new BedtimeLockRunnable(BedtimeLockActivity.this, 0));
                }
            }
        };
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (tm != null) {
                tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                tm.listen(ringWatcher, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            Log.w(TAG, "call state not available: " + e.getMessage());
        }
    }

    private void stopListeningForCalls() {
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (tm != null) {
                if (callStateListener != null) tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
                if (ringWatcher != null) tm.listen(ringWatcher, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception ignored) {
        }
    }

    // ── Contents ──────────────────────────────────────────────────────────────

    private String emergencyContactsJson() {
        String json = MainForegroundService.emergencyContactsJsonStatic;
        if (json == null || json.trim().isEmpty() || json.trim().equals("[]")) {
            json = ParentalControlUtils.getEmergencyContacts(this);
        }
        return json;
    }

    /** One call button per saved parent contact ({name, phone}). */
    private void fillEmergencyContacts(LinearLayout container) {
        container.removeAllViews();
        try {
            String json = emergencyContactsJson();
            JSONArray contacts = new JSONArray(json != null && !json.trim().isEmpty() ? json : "[]");
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.optJSONObject(i);
                if (contact == null) continue;
                String phone = contact.optString("phone", "").trim();
                if (phone.isEmpty()) continue;
                String name = contact.optString("name", "").trim();
                if (name.isEmpty()) name = phone;
                container.addView(callButton(getString(R.string.act_bedtime_call, name), phone, name, "#16A34A"));
            }
        } catch (Exception e) {
            Log.w(TAG, "emergency contacts unreadable: " + e.getMessage());
        }
        if (container.getChildCount() == 0) {
            TextView none = new TextView(this);
            none.setText(R.string.act_bedtime_no_contacts);
            none.setTextColor(Color.parseColor("#94A3B8"));
            none.setGravity(Gravity.CENTER);
            container.addView(none);
        }
    }

    /** The public emergency numbers, behind a show/hide toggle, when the parent included them. */
    private void fillEmergencyServices(LinearLayout container, TextView toggle) {
        if (!MainForegroundService.includeDefaultServicesStatic) {
            toggle.setVisibility(View.GONE);
            container.setVisibility(View.GONE);
            return;
        }
        String[][] services = {
                {"112", getString(R.string.act_service_emergency)},
                {"100", getString(R.string.act_service_police)},
                {"101", getString(R.string.act_service_fire)},
                {"108", getString(R.string.act_service_ambulance)},
                {"1098", getString(R.string.act_service_childline)}};
        for (String[] service : services) {
            container.addView(callButton(service[1] + "  \u2022  " + service[0], service[0], service[1], "#DC2626"));
        }
        container.setVisibility(View.GONE);
        toggle.setOnClickListener(new ActionClickListener(2, this, toggle));
    }

    private Button callButton(String text, String number, String label, String color) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.parseColor(color));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        button.setLayoutParams(params);
        button.setOnClickListener(new MultiScreenClickListener(this, number, label, 0));
        return button;
    }

    // ── End of bedtime ────────────────────────────────────────────────────────

    /** Closes the lock once the bedtime window is over; otherwise checks again in a minute. */
    private boolean checkBedtimeOver() {
        uiRefreshHandler.removeCallbacks(bedtimeEndCheck);
        if (isBedtimeOver()) {
            visible = false;
            callFlowActive = false;
            removeTouchShields();
            removeLockOverlay();
            finish();
            return true;
        }
        uiRefreshHandler.postDelayed(bedtimeEndCheck, 60_000L);
        return false;
    }

    /**
     * Over once the running service no longer holds bedtime (serviceActive false: bedtime switched
     * off, a day without bedtime, or the window ended). Without a running service the lock stays.
     */
    private static boolean isBedtimeOver() {
        return MainForegroundService.instance != null && !MainForegroundService.serviceActive;
    }
}
