/*
 * Raises a full-screen SOS alarm from the extras of the launching intent: child name and email,
 * coordinates, timestamp and notification id. It cancels that notification, shows the name, time
 * and coordinates, and wires the map, realtime and dismiss buttons. The alarm sound and the
 * two-minute timer share a single cleanup path: dismissAlarm and onDestroy both remove the pending
 * task and stop the player.
 */
package com.jalrenix.app.activities;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrenix.app.kids.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Full-screen SOS alarm for a child.
 *
 * Shows over the lock screen, keeps the screen on and loops an alarm sound.
 * Auto-dismisses after 2 minutes.
 */
public class SosAlarmActivity extends AppCompatActivity {

    public static final int INITIAL_VALUE = 0;

    /**
     * Null when no sound started or after stopAlarmSound, which lets cleanup run twice without
     * harm.
     */
    public MediaPlayer alarmPlayer;
    /**
     * Stays null when no location arrives.
     */
    public String mapUrl = null;
    public String childEmail = null;
    public String childName = "Your child";

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single stored Runnable, so removeCallbacks can match the exact task that was posted.
     */
    public final Runnable autoDismissTask = this::dismissAlarm;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show over the lock screen, turn the screen on and keep it on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(R.layout.activity_sos_alarm);

        // Read the alert payload from the launching intent
        Intent intent = getIntent();
        // These extras override the field defaults and may be null. The name falls back below.
        childName = intent.getStringExtra("child_name");
        childEmail = intent.getStringExtra("child_email");
        // 0.0 is the default when an extra is missing, and (0, 0) later means no location.
        double latitude = intent.getDoubleExtra("latitude", 0.0);
        double longitude = intent.getDoubleExtra("longitude", 0.0);
        // Without a timestamp extra, the alarm shows the current time.
        long timestamp = intent.getLongExtra("timestamp", System.currentTimeMillis());
        // -1 means there is no notification to cancel.
        int notifId = intent.getIntExtra("notif_id", -1);

        if (childName == null || childName.isEmpty()) childName = "Your child";
        if (notifId != -1) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(notifId);
        }

        TextView txtAlarmChildName = findViewById(R.id.txtAlarmChildName);
        TextView txtAlarmTime = findViewById(R.id.txtAlarmTime);
        TextView txtAlarmLocation = findViewById(R.id.txtAlarmLocation);
        Button btnAlarmOpenMap = findViewById(R.id.btnAlarmOpenMap);
        Button btnAlarmRealtime = findViewById(R.id.btnAlarmRealtime);
        Button btnAlarmDismiss = findViewById(R.id.btnAlarmDismiss);

        txtAlarmChildName.setText(childName);
        // Formats as hour:minute with AM/PM, followed by the abbreviated month and day, in the
        // device locale.
        txtAlarmTime.setText(new SimpleDateFormat("h:mm a, MMM d", Locale.getDefault()).format(new Date(timestamp)));

        // Only exactly (0, 0) counts as unknown. For example, (0.0, 12.3) still shows a location.
        if (latitude != 0 || longitude != 0) {
            // Locale.US keeps a dot as the decimal separator on every device, with five decimals,
            // for example 12.30000.
            txtAlarmLocation.setText(String.format(Locale.US, "%.5f, %.5f", latitude, longitude));
            mapUrl = "https://www.google.com/maps?q=" + latitude + ","
                    + longitude;
            btnAlarmOpenMap.setVisibility(View.VISIBLE);
        } else {
            txtAlarmLocation.setText("Location unavailable");
        }

        btnAlarmOpenMap.setOnClickListener(new SosAlarmClickListener(this, 0));

        // The realtime button's listener receives the child's email and name.
        btnAlarmRealtime.setOnClickListener(new MultiScreenClickListener(this, childEmail, childName, 1));

        btnAlarmDismiss.setOnClickListener(new SosAlarmClickListener(this, 1));

        // Play the looping alarm sound
        try {
            // Falls back to the default ringtone. If both are null, no player is created and the
            // screen shows silently.
            Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alarmUri == null) alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (alarmUri != null) {
                alarmPlayer = new MediaPlayer();
                alarmPlayer.setDataSource(this, alarmUri);
                // USAGE_ALARM plays on the alarm stream rather than the media stream.
                alarmPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                alarmPlayer.setLooping(true);
                // prepare blocks until ready. Any failure is only logged, and the alarm screen
                // stays up.
                alarmPlayer.prepare();
                alarmPlayer.start();
            }
        } catch (Exception e) {
            Log.e("SosAlarmActivity", "Failed to start alarm sound: " + e.getMessage());
        }

        // Auto-dismiss after 2 minutes
        handler.postDelayed(autoDismissTask, 120000);

        // Back-press handling
        getOnBackPressedDispatcher().addCallback(this, new androidx.fragment.app.ProtectedScreenBackCallback(5, this, true));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Removing the pending task keeps the timer from calling finish after destruction.
        handler.removeCallbacks(autoDismissTask);
        stopAlarmSound();
    }

    public final void dismissAlarm() {
        // This also runs as the auto-dismiss task itself, where removing it is harmless.
        handler.removeCallbacks(autoDismissTask);
        stopAlarmSound();
        finish();
    }

    public final void stopAlarmSound() {
        try {
            if (alarmPlayer != null) {
                // stop is called only while playing, but release always runs, and the field is
                // cleared so a second call does nothing.
                if (alarmPlayer.isPlaying()) alarmPlayer.stop();
                alarmPlayer.release();
                alarmPlayer = null;
            }
        } catch (Exception e) {
            Log.e("SosAlarmActivity", "Error stopping alarm: " + e.getMessage());
        }
    }
}
