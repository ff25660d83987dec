/*
 * Keeps this page open until the GPS provider is on. It checks from several places: resume, pause,
 * back press, a receiver for location provider and mode changes, and gpsCheckTask posted 2 s after
 * start. The receiver and task live only from onStart to onStop, so broadcast checks stop while
 * the page is not visible.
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
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jalrenix.app.kids.R;

// Full-screen page shown while GPS is off; it closes itself as soon as GPS is enabled.
public class GpsEnforcerActivity extends AppCompatActivity {
    public static final int DEFAULT_FLAGS = 0;

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Any matching broadcast just reruns the GPS check, whatever its extras.
     */
    public final BroadcastReceiver gpsStateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            finishIfGpsEnabled();
        }
    };

    public final androidx.activity.PeriodicCheckTask gpsCheckTask = new androidx.activity.PeriodicCheckTask(this, 13);

    @Override
    public final void onBackPressed() {
        // Back only closes the page if GPS is already on.
        finishIfGpsEnabled();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_DISMISS_KEYGUARD | FLAG_TURN_SCREEN_ON | FLAG_SHOW_WHEN_LOCKED
        // | FLAG_KEEP_SCREEN_ON | FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        setContentView(R.layout.activity_gps_enforcer);

        ((Button) findViewById(R.id.btnEnableGps)).setOnClickListener(new com.google.android.material.datepicker.ScreenButtonClickListener(this, 7));
    }

    @Override
    public final void onResume() {
        super.onResume();
        finishIfGpsEnabled();
    }

    @Override
    public final void onPause() {
        super.onPause();
        finishIfGpsEnabled();
    }

    @Override
    public final void onStart() {
        super.onStart();
        IntentFilter gpsFilter = new IntentFilter();
        gpsFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        gpsFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        // RECEIVER_NOT_EXPORTED still receives these system location broadcasts, while other apps
        // cannot send to the receiver.
        registerReceiver(gpsStateReceiver, gpsFilter, Context.RECEIVER_NOT_EXPORTED);
        handler.postDelayed(gpsCheckTask, 2000);
    }

    @Override
    public final void onStop() {
        handler.removeCallbacks(gpsCheckTask);
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // and that case is ignored here.
        try { unregisterReceiver(gpsStateReceiver); } catch (IllegalArgumentException ignore) {}
        super.onStop();
    }

    // Close this page once GPS is turned on.
    public final void finishIfGpsEnabled() {
        // Only the GPS provider counts, so network location alone keeps the page open. A missing
        // LocationManager also keeps it open.
        boolean enabled = false;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        if (enabled) finish();
    }
}
