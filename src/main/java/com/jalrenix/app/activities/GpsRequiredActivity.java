/*
 * Keeps a full-screen lockout over the lock screen until location is turned on, then closes
 * itself. onResume finishes at once if GPS or network location is on. Otherwise it registers a
 * receiver for provider changes that finishes the activity when location comes on. onPause
 * unregisters that receiver and, while location is still off, posts a delayed GpsRelaunchTask on
 * the main-thread handler. openedGpsSettings, set by the button and cleared in onResume, selects
 * the 20-second delay instead of the 300 ms one.
 */
package com.jalrenix.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.jalrenix.app.kids.R;

public class GpsRequiredActivity extends AppCompatActivity {

  /**
   * Created in onResume only while location is off, and set back to null by
   * unregisterLocationReceiver, so a null value means nothing is registered.
   */
  public BroadcastReceiver locationReceiver;
  /**
   * Main-looper handler that holds the pending relaunch tasks; onDestroy drops everything still
   * queued on it.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  // Tracks whether the user opened GPS settings via our button, so onPause
  // gives them a grace period instead of re-launching right away.
  public boolean openedGpsSettings = false;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // These flags let the screen show over the keyguard and wake the display and keep it on, so
    // the lockout is seen without unlocking.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    setContentView(R.layout.activity_gps_required);

    AppCompatButton btn = findViewById(R.id.btnEnableLocation);
    btn.setOnClickListener(v -> {
          // Set before leaving so the onPause that follows takes the 20-second branch.
          openedGpsSettings = true;
          Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          // Open the settings screen as a new task on top of the lockout.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
        });
    }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    handler.removeCallbacksAndMessages(null);
  }

  /**
   * When the user presses Home/Recents, re-launch this activity so they cannot get
   * to other apps while GPS is off. When they opened GPS settings via our button,
   * re-launch only after a grace period.
   */
  @Override
  public final void onPause() {
    super.onPause();
    // Nothing is scheduled when location is already on, but the receiver is still unregistered
    // below on every pause, pairing with the registration in onResume.
    if (!isLocationEnabled()) {
      if (openedGpsSettings) {
        // The user is in GPS settings via our button — give them a grace period.
        // After 20 seconds, if they still have not returned or enabled GPS, re-launch.
        Log.w("GpsRequiredActivity",
                "User opened GPS settings. Will re-launch in 20s if GPS still off.");
        handler.postDelayed(new GpsRelaunchTask(this, 0), 20000L);
      } else {
        // User tried to leave via Home/Recents — re-launch quickly.
        Log.w("GpsRequiredActivity",
                "User tried to leave lockout via Home/Recents. Re-launching.");
        handler.postDelayed(new GpsRelaunchTask(this, 1), 300L);
      }
    }
    unregisterLocationReceiver();
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Mark that we are back from GPS settings (or wherever)
    openedGpsSettings = false;
    // Drop any relaunch still queued from an earlier pause; onPause posts a new one if needed.
    handler.removeCallbacksAndMessages(null);
    // Runs on first show and on every return, including from the settings screen, so enabling
    // location there closes the lockout here.
    if (isLocationEnabled()) {
      unregisterLocationReceiver();
      finish();
    } else {
      locationReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
          // The action is checked and the state is read again, because a provider change can also
          // mean location being switched off.
          if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction()) && isLocationEnabled()) {
            unregisterLocationReceiver();
            finish();
          }
        }
      };
      registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }
  }

  /**
   * Called from onPause, onResume and the receiver, so it must tolerate repeats; the null check
   * and the swallowed exception make a second call harmless.
   */
  private void unregisterLocationReceiver() {
    if (locationReceiver != null) {
      try {
        unregisterReceiver(locationReceiver);
      } catch (Exception e) {
        // already unregistered
      }
      locationReceiver = null;
    }
  }

  public final boolean isLocationEnabled() {
    LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
    // With no LocationManager, location counts as off, which keeps the lockout shown.
    if (manager == null) return false;
    return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  @Override
  public final void onBackPressed() {
    // Disable the back button completely so the user cannot navigate away from
    // this lockout screen via the Back key.
    // (Home/Recents are handled by onPause(), which schedules a re-launch.)
  }
}
