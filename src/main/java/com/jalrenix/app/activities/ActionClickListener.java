/*
 * Routes a click to one of eight handlers chosen by the action number given at construction.
 * Because target and extra are untyped and each case casts them to the types it expects, a caller
 * must pair each action with matching objects or the click throws ClassCastException. Cases 0 to 6
 * act on the UI, on SharedPreferences or on the realtime database. Every other number treats
 * target as a MultiWindowGuard and extra as a Runnable. Instances share nothing with each other;
 * each one holds only its own action, target and extra.
 */
package com.jalrenix.app.activities;

import android.app.Dialog;
import android.content.SharedPreferences;

import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.kids.R;

import app.dialogs.LanguageSelectionDialog;
import app.dialogs.SetLimitDialog;

/**
 * Shared click adapter. The action number picks the handler: language menu item,
 * emergency call answer with in-call overlay, emergency services toggle, app access
 * request, child removal confirmation, disclosure acceptance, limit dialog
 * confirmation, or posting a runnable to a handler.
 */
public final class ActionClickListener implements android.view.View.OnClickListener {
    /**
     * Selects the switch branch in onClick: 0 to 6 have dedicated handlers, and any other value,
     * including a negative one, falls to the default branch.
     */
    public final int action;
    /**
     * The object the chosen handler works on, such as an activity, SharedPreferences, a dialog or
     * a guard; its real type depends on action.
     */
    public final Object target;
    /**
     * Per-action payload: a popup, phone string, toggle TextView, package name, dialog, minutes
     * string or Runnable. Only actions 1 and 3 check their string for null.
     */
    public final Object extra;

    public ActionClickListener(int action, Object target, Object extra) {
        this.action = action;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (action) {
        case 0:
            {
                AboutActivity activity = (AboutActivity) target;
                android.widget.PopupWindow popup = (android.widget.PopupWindow) extra;
                // The popup is dismissed before the dialog opens so the menu does not stay on
                // screen beneath the language dialog.
                popup.dismiss();
                androidx.fragment.app.DialogFragment languageDialog = new LanguageSelectionDialog();
                // Non-cancelable, so back presses and outside taps do not close it; the user must
                // leave through the dialog's own controls.
                languageDialog.setCancelable(false);
                languageDialog.show(activity.getSupportFragmentManager(),
                        "com.jalrenix.app.utils.LANGUAGE_SELECTION_DIALOG_FRAGMENT_TAG");
            }
            return;
        case 1:
            {
                BedtimeLockActivity activity = (BedtimeLockActivity) target;
                String calledPhone = (String) extra;
                boolean visible = BedtimeLockActivity.visible;
                boolean answered = false;
                // On API 26 and above the call is first answered through
                // TelecomManager.acceptRingingCall. answered becomes true only if that call
                // returns without throwing; any exception is swallowed and leads to the fallback
                // below.
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    try {
                        android.telecom.TelecomManager tm = (android.telecom.TelecomManager) activity
                                .getSystemService(
                                        android.content.Context.TELECOM_SERVICE);
                        // acceptRingingCall runs only when the result of
                        // PermissionAndServiceHelpers.checkAnswerCallsPermission for this activity
                        // equals PERMISSION_GRANTED.
                        if (tm != null && androidx.appcompat.widget.PermissionAndServiceHelpers
                                .checkAnswerCallsPermission(
                                        activity) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                            tm.acceptRingingCall();
                            answered = true;
                        }
                    } catch (Exception e) {
                    }
                }
                // Fallback for older releases, or when the Telecom path failed or was skipped: a
                // down and then an up HEADSETHOOK key event are dispatched as media keys, the same
                // press that a headset button sends.
                if (!answered) {
                    try {
                        android.media.AudioManager am = (android.media.AudioManager) activity
                                .getSystemService(
                                        android.content.Context.AUDIO_SERVICE);
                        if (am != null) {
                            // Both events share one timestamp. They are sent down first and then
                            // up, so the system receives one complete press.
                            long now = android.os.SystemClock.uptimeMillis();
                            android.view.KeyEvent ev = new android.view.KeyEvent(
                                    now, now,
                                    android.view.KeyEvent.ACTION_DOWN,
                                    android.view.KeyEvent.KEYCODE_HEADSETHOOK, 0);
                            am.dispatchMediaKeyEvent(ev);
                            ev = new android.view.KeyEvent(
                                    now, now,
                                    android.view.KeyEvent.ACTION_UP,
                                    android.view.KeyEvent.KEYCODE_HEADSETHOOK, 0);
                            am.dispatchMediaKeyEvent(ev);
                        }
                    } catch (Exception e) {
                    }
                }
                // Hand off to the in-call overlay
                activity.removeIncomingCallView();
                // Both flags are set before the lock overlay is removed. grantActive is static, so
                // it is shared by every BedtimeLockActivity instance rather than held by this one.
                activity.callInProgress = true;
                BedtimeLockActivity.grantActive = true;
                // A null number falls back to a generic label instead of leaving the caller line
                // empty.
                activity.showCallingUi(
                        calledPhone != null ? calledPhone : "Emergency Contact");
                activity.removeLockOverlay();
                // Add In-Call screen overlay
                try {
                    // The in-call screen is added only when overlay permission is granted. Without
                    // that permission the lock overlay is still gone and no replacement window is
                    // drawn.
                    if (android.provider.Settings
                            .canDrawOverlays(activity)) {
                        android.view.WindowManager wm = (android.view.WindowManager) activity
                                .getSystemService(
                                        android.content.Context.WINDOW_SERVICE);
                        if (wm != null) {
                            // TYPE_APPLICATION_OVERLAY is required from API 26 onwards; older
                            // releases use TYPE_SYSTEM_ERROR for a window drawn above other apps.
                            int overlayType = android.os.Build.VERSION.SDK_INT >= 26
                                    ? android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                    : android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                            android.widget.LinearLayout ll = new android.widget.LinearLayout(
                                    activity);
                            ll.setOrientation(
                                    android.widget.LinearLayout.VERTICAL);
                            ll.setGravity(android.view.Gravity.CENTER);
                            ll.setBackgroundColor(
                                    android.graphics.Color.parseColor("#0F172A")); // Dark slate dark background

                            ll.setPadding(activity.dp(24), activity.dp(60), activity.dp(24), activity.dp(60));

                            // Caller ID / Status text
                            android.widget.TextView call_name_tv = new android.widget.TextView(
                                    activity);
                            call_name_tv.setText(
                                    calledPhone != null ? calledPhone : "Emergency Call");
                            call_name_tv.setTextColor(android.graphics.Color.WHITE);
                            call_name_tv.setTextSize(24);
                            call_name_tv.setTypeface(null, android.graphics.Typeface.BOLD);
                            call_name_tv.setGravity(android.view.Gravity.CENTER);
                            ll.addView(call_name_tv);

                            android.widget.TextView call_status_tv = new android.widget.TextView(
                                    activity);
                            call_status_tv.setText("In Call");
                            call_status_tv.setTextColor(
                                    android.graphics.Color.parseColor("#94A3B8"));
                            call_status_tv.setTextSize(16);
                            call_status_tv.setGravity(android.view.Gravity.CENTER);
                            android.widget.LinearLayout.LayoutParams statusParams = new android.widget.LinearLayout.LayoutParams(
                                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                            statusParams.topMargin = activity.dp(8);
                            call_status_tv.setLayoutParams(statusParams);
                            ll.addView(call_status_tv);

                            // Spacer
                            android.view.View spacer = new android.view.View(activity);
                            // A zero-height spacer with weight 1 takes all spare vertical space.
                            // This keeps the caller text at the top and pushes the End Call
                            // control to the bottom.
                            spacer.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                                    0, 1f));
                            ll.addView(spacer);

                            // Control Button container
                            android.widget.LinearLayout btnContainer = new android.widget.LinearLayout(
                                    activity);
                            btnContainer.setOrientation(
                                    android.widget.LinearLayout.VERTICAL);
                            btnContainer.setGravity(android.view.Gravity.CENTER);
                            android.widget.LinearLayout.LayoutParams containerParams = new android.widget.LinearLayout.LayoutParams(
                                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                            containerParams.gravity = android.view.Gravity.CENTER;
                            btnContainer.setLayoutParams(containerParams);

                            // Sleek controls circle wrapper
                            android.widget.FrameLayout btnCircle = new android.widget.FrameLayout(
                                    activity);
                            android.graphics.drawable.GradientDrawable circleShape = new android.graphics.drawable.GradientDrawable();
                            circleShape.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                            circleShape.setColor(
                                    android.graphics.Color.parseColor("#DC2626")); // Ember red
                            btnCircle.setBackground(circleShape);
                            android.widget.LinearLayout.LayoutParams btnCircleParams = new android.widget.LinearLayout.LayoutParams(
                                    activity.dp(72), activity.dp(72));
                            btnCircleParams.gravity = android.view.Gravity.CENTER;
                            btnCircle.setLayoutParams(btnCircleParams);
                            
                            // Clips the icon to the oval background so nothing draws outside the
                            // red circle.
                            btnCircle.setClipToOutline(true);
                            
                            // Phone icon as text
                            android.widget.TextView iconTv = new android.widget.TextView(activity);
                            iconTv.setText("📞");
                            iconTv.setTextColor(android.graphics.Color.WHITE);
                            iconTv.setTextSize(28);
                            iconTv.setGravity(android.view.Gravity.CENTER);
                            iconTv.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
                            btnCircle.addView(iconTv);

                            android.widget.TextView btn_label = new android.widget.TextView(activity);
                            btn_label.setText("End Call");
                            btn_label.setTextColor(android.graphics.Color.parseColor("#EF4444"));
                            btn_label.setTextSize(13);
                            btn_label.setTypeface(null, android.graphics.Typeface.BOLD);
                            btn_label.setGravity(android.view.Gravity.CENTER);
                            android.widget.LinearLayout.LayoutParams labelParams = new android.widget.LinearLayout.LayoutParams(
                                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                            labelParams.topMargin = activity.dp(10);
                            btn_label.setLayoutParams(labelParams);

                            btnContainer.addView(btnCircle);
                            btnContainer.addView(btn_label);
                            
                            // Clicking End call on child's screen
                            btnContainer.setOnClickListener(
                                    new BedtimeLockClickListener(activity, 3));
                            
                            ll.addView(btnContainer);

                            // The window fills the screen. FLAG_SHOW_WHEN_LOCKED and
                            // FLAG_TURN_SCREEN_ON let it appear over the keyguard and wake the
                            // display, and FLAG_NOT_TOUCH_MODAL passes touches outside the window
                            // to the windows below.
                            android.view.WindowManager.LayoutParams inCallParams = new android.view.WindowManager.LayoutParams(
                                    android.view.WindowManager.LayoutParams.MATCH_PARENT,
                                    android.view.WindowManager.LayoutParams.MATCH_PARENT,
                                    overlayType,
                                    android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                            | android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                            | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                            | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                                    android.graphics.PixelFormat.TRANSLUCENT);
                            // The overlay is stored on the activity as lockOverlayView before it
                            // is added, so the activity keeps a reference to this window.
                            activity.lockOverlayView = ll;
                            wm.addView(ll, inCallParams);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while building or adding the overlay is only logged; execution
                    // continues to the shield removal.
                    e.printStackTrace();
                }
                // Runs whether or not the overlay was added.
                activity.removeTouchShields();
            }
            return;
        case 2:
            {
                BedtimeLockActivity act = (BedtimeLockActivity) target;
                android.widget.TextView toggleTv = (android.widget.TextView) extra;
                boolean visible = BedtimeLockActivity.visible;
                // The lookup runs on each click. If the layout is absent, neither the flag nor the
                // toggle text changes.
                android.widget.LinearLayout layout = act
                        .findViewById(R.id.layoutDefaultServices);
                if (layout != null) {
                    // The flag is flipped first and then drives both the visibility and the text,
                    // which keeps them in step: VISIBLE goes with ▲ and GONE with ▼.
                    act.servicesExpanded = !act.servicesExpanded;
                    if (act.servicesExpanded) {
                        layout.setVisibility(android.view.View.VISIBLE);
                        toggleTv.setText("🆘  Hide Emergency Services ▲");
                    } else {
                        layout.setVisibility(android.view.View.GONE);
                        toggleTv.setText("🆘  Show Emergency Services ▼");
                    }
                }
            }
            return;
        case 3:
            {
                BlockedAppActivity activity = (BlockedAppActivity) target;
                String pkgName = (String) extra;
                // getUid is null when no user is signed in. In that case, or when the package name
                // is null, nothing is written and only the failure toast is shown.
                String uid = com.google.firebase.auth.FirebaseAuth
                        .getInstance().getUid();
                if (uid != null && pkgName != null) {
                    // Create requests under users/childs/{uid}/appAccessRequests
                    com.google.firebase.database.DatabaseReference reqRef = com.google.firebase.database.FirebaseDatabase
                            .getInstance().getReference("users/childs")
                            .child(uid).child("appAccessRequests")
                            .push();

                    // The push() above created a fresh child key, so each tap adds a separate
                    // request instead of overwriting an earlier one.
                    java.util.HashMap<String, Object> reqData = new java.util.HashMap<>();
                    reqData.put("appName", pkgName);
                    // The server replaces ServerValue.TIMESTAMP with its own clock on write, so
                    // the stored time does not depend on the device clock.
                    reqData.put("timestamp",
                            com.google.firebase.database.ServerValue.TIMESTAMP);
                    reqData.put("status", "pending");

                    // The write is asynchronous and its result is not observed here. The success
                    // toast and the button change follow at once.
                    reqRef.setValue(reqData);
                    android.widget.Toast
                            .makeText(activity, "Request sent to your parent!",
                                    android.widget.Toast.LENGTH_SHORT)
                            .show();
                    // With the button disabled, further taps cannot push additional requests from
                    // this screen.
                    activity.requestAccessButton.setEnabled(false);
                    activity.requestAccessButton.setText("Request Sent ✓");
                } else {
                    android.widget.Toast
                            .makeText(activity, "Unable to send request",
                                    android.widget.Toast.LENGTH_SHORT)
                            .show();
                }
            }
            return;
        case 4:
            {
                ChildDetailsActivity activity = (ChildDetailsActivity) target;
                android.app.AlertDialog dialog = (android.app.AlertDialog) extra;
                // The child is matched by the e-mail carried in the launching intent. If there is
                // no e-mail, the dialog just closes and nothing is queried.
                String email = activity.getIntent()
                        .getStringExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA");
                if (email == null) {
                    dialog.dismiss();
                } else {
                    // orderByChild with equalTo returns every child record that has this e-mail.
                    // ChildDetailsDataListener, created with 0, receives the one-time result.
                    FirebaseDatabase.getInstance().getReference("users/childs")
                            .orderByChild("email").equalTo(email)
                            .addListenerForSingleValueEvent(
                                    new ChildDetailsDataListener(activity, 0));
                    // The dialog closes right away; the outcome is reported later from the
                    // listener.
                    dialog.dismiss();
                }
            }
            return;
        case 5:
            {
                SharedPreferences prefs = (SharedPreferences) target;
                Dialog dialog = (Dialog) extra;
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so later reads in this process already see true.
                prefs.edit()
                        .putBoolean("disclosure_accepted", true)
                        .apply();
                dialog.dismiss();
            }
            return;
        case 6:
            {
                SetLimitDialog dialog = (SetLimitDialog) target;
                String limitMinutes = (String) extra;
                // The listener is optional. Without one the dialog still closes, but no limit is
                // applied. The first argument passed to applyDailyLimit is always 0 here.
                if (dialog.limitListener != null) {
                    dialog.limitListener.applyDailyLimit(0, limitMinutes);
                }
                dialog.dismiss();
            }
            return;
        default:
            {
                com.jalrenix.app.utils.MultiWindowGuard guard = (com.jalrenix.app.utils.MultiWindowGuard) target;
                Runnable onDivider = (Runnable) extra;
                // The runnable is posted rather than run directly, so it executes later on
                // mainHandler's thread, after this click returns.
                guard.mainHandler.post(onDivider);
            }
            return;
        }
    }
}
