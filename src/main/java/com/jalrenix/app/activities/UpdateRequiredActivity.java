/*
 * Blocks the app with an update prompt while AppUpdateManager reports an installable update. The
 * user may defer the same verified version up to three times; after that the Later button is
 * hidden. onCreate and onResume both close the screen when no prompt is possible; otherwise skip
 * counts stored in the update_prefs SharedPreferences decide locked mode. The static visible flag,
 * dismissedByUser and a main-looper handler work together across onPause and onDestroy to re-open
 * the screen about one second after it is left without a real dismissal. Only the Later path and
 * the no-update exit set dismissedByUser.
 */
package com.jalrenix.app.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppUpdateManager;

/**
 * Forced-update gate. Lets the user postpone an installable update up to
 * three times per version; after that the "Later" button is hidden (locked mode).
 */
public class UpdateRequiredActivity extends AppCompatActivity {

    /** Set while the screen is resumed; cleared when it is paused or destroyed. */
    public static boolean visible = false;
    public static long lastShownTime = 0L;
    public static long lastCheckTime = 0L;

    /**
     * True while less than 120 s (120000 ms) have passed since lastShownTime. It is checked in
     * onPause to hold back the delayed re-open.
     */
    public static boolean wasShownRecently() {
        return (System.currentTimeMillis() - lastShownTime) < 120_000L;
    }

    /**
     * Decided once in onCreate. When true, the Later button is hidden, Back is ignored and Update
     * Now leaves the screen open.
     */
    public boolean locked = false;
    public int verifiedCode = -1;
    public boolean dismissedByUser = false; // prevents the re-launch loop after a real dismissal

    // Re-opens this screen if it was left without being dismissed.
    public final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Does nothing if the user dismissed the screen, if any instance is currently resumed (visible
     * is static), or if this window is still showing. REORDER_TO_FRONT brings an existing instance
     * forward instead of stacking a duplicate.
     */
    public final Runnable showRunnable = new Runnable() {
        @Override public void run() {
            if (dismissedByUser) return;
            if (visible) return;
            if (getWindow() != null && getWindow().getDecorView().isShown()) return;
            android.content.Intent intent = new android.content.Intent(
                    UpdateRequiredActivity.this, UpdateRequiredActivity.class);
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                           | android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            try { startActivity(intent); } catch (Exception ignored) {}
        }
    };
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_required);

        // Keeps the display awake for as long as the prompt window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Exits before any button is wired when no prompt can be tapped. Setting dismissedByUser
        // first stops onDestroy from scheduling a re-launch.
        if (!new AppUpdateManager(this).canPromptTap()) {
            Log.w("UpdateRequiredActivity", "No installable update pending \u2014 closing.");
            dismissedByUser = true;
            finish();
            return;
        }

        // Version code of the verified update, or -1 when none is verified.
        AppUpdateManager updateManager = new AppUpdateManager(this);
        // verified_code is read only when hasVerifiedUpdate is true. With no verified update the
        // value stays -1, which later forces the skip count to 0.
        verifiedCode = updateManager.hasVerifiedUpdate()
                ? updateManager.getPrefs().getInt("verified_code", -1)
                : -1;

        // Clean up obsolete dismissal-gate counters.
        SharedPreferences legacyPrefs = getApplicationContext()
            .getSharedPreferences("com.jalrenix.app.update_prefs", MODE_PRIVATE);
        // Removes these keys only when at least one is present, so no write happens on most
        // launches.
        if (legacyPrefs.contains("update_dismiss_count")
                || legacyPrefs.contains("update_first_dismiss_time")) {
            legacyPrefs.edit()
                .remove("update_dismiss_count")
                .remove("update_first_dismiss_time")
                .apply();
        }

        // Locked after three skips of the same version.
        SharedPreferences updatePrefs = getApplicationContext()
            .getSharedPreferences("com.jalrenix.app.update_prefs", MODE_PRIVATE);
        final int skipVersion = updatePrefs.getInt("skip_version", -1);
        final int skipCount = updatePrefs.getInt("skip_count", 0);
        // Skips count only when the stored skip_version matches the verified code, and the count
        // is clamped to 0..3. For example, skip_version 42 with skip_count 5 and verifiedCode 42
        // gives 3 and locks the screen, while a newer verifiedCode 43 gives 0.
        final int skips = (verifiedCode > 0 && skipVersion == verifiedCode)
                ? Math.max(0, Math.min(skipCount, 3)) : 0;
        locked = skips >= 3;

        Button btnUpdateNow = findViewById(R.id.btnUpdateNow);
        // In locked mode the screen stays open after the installer is launched, so the user
        // returns to it.
        btnUpdateNow.setOnClickListener(v -> {
            updateManager.promptInstall();
            if (!locked) finish();
        });

        TextView btnLater = findViewById(R.id.btnLater);
        if (locked) {
            btnLater.setVisibility(View.GONE);
            TextView footer = findViewById(R.id.txtFooter);
            footer.setText("You must install this update to continue using the app.");
            footer.setAlpha(1.0f);
            Log.w("UpdateRequiredActivity", "Locked mode \u2014 no more dismissals allowed (v" + verifiedCode + ").");
        } else {
            // For example, one skip already used shows "Later (2 remaining)".
            btnLater.setText("Later (" + Math.max(0, 3 - skips) + " remaining)");
            btnLater.setOnClickListener(v -> {
                // Count one more skip for this update version.
                updateManager.incrementSkip();
                updateManager.setLastDismissTime(verifiedCode);
                SharedPreferences prefs = getApplicationContext()
                    .getSharedPreferences("com.jalrenix.app.update_prefs", MODE_PRIVATE);
                prefs.edit()
                    .putInt("update_dismiss_count", 3)
                    .putLong("update_first_dismiss_time", System.currentTimeMillis())
                    .apply();
                // Set before finish so that neither onDestroy nor showRunnable brings the screen
                // back after a real dismissal.
                dismissedByUser = true;

                // Cancel any pending alarm that would re-open this screen.
                try {
                    android.app.AlarmManager am = (android.app.AlarmManager)
                        getSystemService(android.content.Context.ALARM_SERVICE);
                    if (am != null) {
                        android.content.Intent old = new android.content.Intent(this, UpdateRequiredActivity.class);
                        // FLAG_NO_CREATE makes getActivity return null when no PendingIntent
                        // matches request code 99 and this intent, so only an existing alarm is
                        // touched. FLAG_IMMUTABLE is added on API 23 and later.
                        int fl = android.app.PendingIntent.FLAG_NO_CREATE |
                                (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                                        android.app.PendingIntent.FLAG_IMMUTABLE : 0);
                        android.app.PendingIntent oldPi = android.app.PendingIntent.getActivity(this, 99, old, fl);
                        if (oldPi != null) {
                            // Cancels both the alarm and the PendingIntent itself, so a later
                            // FLAG_NO_CREATE lookup no longer finds it.
                            am.cancel(oldPi);
                            oldPi.cancel();
                            Log.w("UpdateRequiredActivity", "[P0-1] Old update alarm cancelled");
                        }
                    }
                } catch (Exception e) {
                    Log.w("UpdateRequiredActivity", "[P0-1] Failed to cancel old alarm: " + e.getMessage());
                }

                Toast.makeText(this, "You'll be reminded when it's time to update.", Toast.LENGTH_LONG).show();
                finish();
            });
        }

        Log.w("UpdateRequiredActivity", "Created. v" + verifiedCode
                + " locked=" + locked + ", skips used=" + skips);
    }

    /** Back acts like "Later"; does nothing in locked mode. */
    @Override
    public final void onBackPressed() {
        // Reuses the Later click handler, so Back applies the same skip counting. super is never
        // called, so Back never closes the screen on its own.
        if (!locked) {
            TextView btnLater = findViewById(R.id.btnLater);
            if (btnLater != null && btnLater.getVisibility() == View.VISIBLE) {
                btnLater.performClick();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        AppUpdateManager updateManager = new AppUpdateManager(this);
        // Re-checks on every resume, so the screen closes itself if the update stopped being
        // installable while it was in the background.
        if (!updateManager.canPromptTap()) {
            dismissedByUser = true;
            finish();
            return;
        }
        visible = true;
        // The screen is in front again, so any pending re-open check from onPause is dropped.
        handler.removeCallbacks(showRunnable);
    }

    @Override
    public final void onPause() {
        super.onPause();
        visible = false;
        // Removing the callbacks before posting keeps at most one re-open check pending, which
        // runs one second after the pause.
        if (!dismissedByUser && !wasShownRecently()) {
            handler.removeCallbacks(showRunnable);
            handler.postDelayed(showRunnable, 1000);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Clears the shared flag so that showRunnable and a new instance do not treat this
        // destroyed screen as still shown.
        visible = false;
        handler.removeCallbacks(showRunnable);

        // Re-open the screen after one second unless the user dismissed it.
        if (!dismissedByUser) {
            Log.w("UpdateRequiredActivity", "onDestroy \u2014 not user-dismissed, scheduling re-launch.");
            // This runnable is posted on a new handler and does not check visible, so a later
            // onResume in another instance, which only removes showRunnable from its own handler,
            // does not cancel it.
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.content.Intent intent = new android.content.Intent(UpdateRequiredActivity.this, UpdateRequiredActivity.class);
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        // Ignored
                    }
                }
            }, 1000);
        }
    }
}
