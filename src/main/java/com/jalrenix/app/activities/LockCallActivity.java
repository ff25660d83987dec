/*
 * Builds in code a scrolling screen that tells the child the phone is locked and offers call
 * buttons filled in by ParentalControlUtils.populateCallButtons. On each resume it stays only
 * while stillLocked reports a lock in effect and the keyguard is locked; otherwise it finishes.
 * onStop also finishes it unless the stop is a configuration change, so leaving the screen closes
 * it.
 */
package com.jalrenix.app.activities;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrenix.app.utils.ParentalControlUtils;

public class LockCallActivity extends AppCompatActivity {

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    float density = getResources().getDisplayMetrics().density;

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);

    LinearLayout ll = new LinearLayout(this);
    ll.setOrientation(LinearLayout.VERTICAL);
    ll.setGravity(android.view.Gravity.CENTER);
    // Padding is given in dp and converted to pixels, so at density 2.0 it is 64 px; the same
    // value is reused as the subtitle's bottom margin.
    int pad = (int) (32 * density);
    ll.setPadding(pad, pad, pad, pad);

    // With setFillViewport the column still fills the screen height, which lets CENTER gravity
    // center short content vertically.
    scroll.addView(ll, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT));

    // Title with lock icon
    TextView lockIcon = new TextView(this);
    lockIcon.setText("\ud83d\udd12  This phone is locked by your parent");
    lockIcon.setTextColor(Color.WHITE);
    lockIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    lockIcon.setGravity(android.view.Gravity.CENTER);
    ll.addView(lockIcon);

    // Subtitle
    TextView sub = new TextView(this);
    sub.setText("You can still make an emergency call or call your parent.");
    sub.setTextColor(Color.parseColor("#CCFFFFFF"));
    sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    sub.setGravity(android.view.Gravity.CENTER);
    LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    subLp.topMargin = (int) (12 * density);
    subLp.bottomMargin = pad;
    ll.addView(sub, subLp);

    // Call-only buttons
    LinearLayout callContainer = new LinearLayout(this);
    callContainer.setOrientation(LinearLayout.VERTICAL);
    ll.addView(callContainer, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
    ParentalControlUtils.populateCallButtons(
            this, callContainer, new androidx.activity.DeferredStepTask(this, 19));

    setContentView(scroll);
  }

  @Override
  public final void onResume() {
    super.onResume();
    // A locked keyguard keeps the screen up, and so does any exception from the keyguard check; an
    // unlocked keyguard falls through to finish even while the parental lock holds.
    if (stillLocked()) {
      try {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null && km.isKeyguardLocked()) return;
      } catch (Throwable ignored) {
        return;
      }
    }
    finish();
  }

  /**
   * True only when the lock flag is set and the stored start and end times, checked against the
   * current time, put now inside the lock. Any exception counts as locked, so a failure never
   * dismisses the screen.
   */
  private boolean stillLocked() {
    try {
      return ParentalControlUtils.isScreenLocked(this)
              && ParentalControlUtils.isScreenLockInEffect(
              ParentalControlUtils.getScreenLockStartMs(this),
              ParentalControlUtils.getScreenLockEndMs(this),
              System.currentTimeMillis(),
              true);
    } catch (Throwable t) {
      return true;
    }
  }

  @Override
  public final void onStop() {
    super.onStop();
    // isChangingConfigurations is true on rotation and similar restarts, where finishing would
    // close a screen that is about to be recreated.
    if (!isChangingConfigurations()) finish();
  }
}
