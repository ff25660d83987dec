/*
 * Handles two kinds of click on the child's signed-in screen, chosen by mode: mode 0 counts taps
 * toward opening the PIN dialog, and any other mode sends an SOS alert. The tap count lives in
 * ChildSignedInActivity.retryAttempt and is cleared by a ChildSignedInRunnable in mode 7, posted
 * three seconds after every tap. The SOS path first passes two repeat guards. It then gathers the
 * last known location and the battery level and records static SOS state on ChildSignedInActivity.
 * Finally it schedules the SOS check and pushes the alert under the child's sosAlerts node, where
 * AckSuccessListener and SendFailureListener receive the same tap timestamp.
 */
package com.jalrenix.app.activities;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppHealthUtils;

import androidx.core.content.ContextCompat;
import app.dialogs.PasswordValidationDialog;

import java.util.HashMap;

// Click handler for the hidden PIN tap counter (mode 0) and the SOS panic button.
public final class PanicButtonListener implements View.OnClickListener {
    /**
     * Only 0 selects the hidden tap counter; every other value falls to the SOS branch.
     */
    public final int mode;
    public final ChildSignedInActivity activity;

    public PanicButtonListener(ChildSignedInActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                final ChildSignedInActivity tapActivity = this.activity;
                // Every tap posts its own reset and none are cancelled, so the dialog opens only
                // if five taps land before the first pending reset fires, roughly within three
                // seconds; taps 1 to 4 raise the count to 4, tap 5 reaches 5, clears it to 0 and
                // shows the dialog.
                int i = tapActivity.counter + 1;
                tapActivity.counter = i;
                if (i >= 5) {
                    tapActivity.counter = 0;

                    // Not cancelable, so back presses and outside touches cannot dismiss it.
                    PasswordValidationDialog passwordDialog = new PasswordValidationDialog();
                    passwordDialog.setCancelable(false);
                    passwordDialog.show(tapActivity.getSupportFragmentManager(),
                            "com.jalrenix.app.utils.PASSWORD_VALIDATION_DIALOG_FRAGMENT_TAG");
                }

                // The tap counter resets after 3 seconds.
                new Handler(Looper.getMainLooper()).postDelayed(new ChildSignedInRunnable(tapActivity, 7), 3000L);
                break;
            default:
                final ChildSignedInActivity sosActivity = this.activity;
                // elapsedRealtime is monotonic and ignores wall-clock changes; lastSosCheckMillis
                // is stamped below each time an alert is sent.
                long elapsed = SystemClock.elapsedRealtime() - ChildSignedInActivity.lastSosCheckMillis;
                // Within a minute of an active SOS, the current alert is shown instead of sending a new one.
                if (ChildSignedInActivity.pollingActive && elapsed < 60000L) {
                    sosActivity.showSosAlreadyActive();
                    break;
                }
                long tapMillis = System.currentTimeMillis();
                // Rapid-tap guard: ignore taps within 5s of last SOS request.
                if (tapMillis - sosActivity.lastTimestamp < 5000L) {
                    sosActivity.sosStatusText.setVisibility(View.VISIBLE);
                    sosActivity.sosStatusText.setText("Alert already sent! You can send again in a few seconds.");
                    sosActivity.sosStatusText.setTextColor(ContextCompat.getColor(sosActivity, R.color.warning_orange));
                    break;
                }
                // Recorded before the send, so even a failed send blocks a repeat for five
                // seconds.
                sosActivity.lastTimestamp = tapMillis;
                sosActivity.sosStatusText.setVisibility(View.VISIBLE);
                sosActivity.sosStatusText.setText("\u23f3 Sending alert to your parent...");
                sosActivity.sosStatusText.setTextColor(ContextCompat.getColor(sosActivity, R.color.warning_orange));
                // The button is disabled and dimmed so no further taps reach this path while the
                // write is pending.
                sosActivity.sosButton.setEnabled(false);
                sosActivity.sosButton.animate().alpha(0.5F).setDuration(200L).start();

                {
                    // The zero defaults are sent unchanged when the SDK is below 23, no provider
                    // has a fix, the check on the next lines does not return 0, or the lookup
                    // throws; the alert still goes out.
                    double lat = 0.0, lng = 0.0;
                    boolean isMock = false;
                    try {
                        final int sosSdk = Build.VERSION.SDK_INT;
                        if (sosSdk >= 23) {
                            LocationManager sosLm = (LocationManager) sosActivity.getSystemService(Context.LOCATION_SERVICE);
                            if (sosLm != null && androidx.appcompat.widget.PermissionAndServiceHelpers.checkFineLocationPermission(sosActivity) == 0) {
                                // GPS is tried first and the network provider is the fallback;
                                // only cached last-known fixes are read, so the position can be
                                // old, and no fresh fix is requested.
                                Location sosLoc = sosLm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (sosLoc == null) sosLoc = sosLm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                if (sosLoc != null) {
                                    lat = sosLoc.getLatitude();
                                    lng = sosLoc.getLongitude();
                                    isMock = AppHealthUtils.isMockLocation(sosLoc);
                                }
                            }
                        }
                    } catch (Exception sosErr) {
                        androidx.activity.result.LogAndTextHelpers.logError(sosErr, new StringBuilder("Error getting location for SOS: "),
                                "ChildSignedInTAG");
                    }
                    // -1 marks an unknown level, so the battery key is left out of the alert
                    // rather than sent as -1.
                    int batteryPct = -1;
                    try {
                        BatteryManager sosBm = (BatteryManager) sosActivity.getSystemService(Context.BATTERY_SERVICE);
                        if (sosBm != null) batteryPct = sosBm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    } catch (Exception sosIgnore) { }

                    long sosNowMillis = System.currentTimeMillis();
                    HashMap<String, Object> sosAlertData = new HashMap<>();
                    // The alert carries wall-clock milliseconds, while the repeat guards use
                    // elapsedRealtime.
                    sosAlertData.put("timestamp", sosNowMillis);
                    sosAlertData.put("childUid", sosActivity.childUid);
                    sosAlertData.put("childEmail", sosActivity.currentUser.getEmail());
                    sosAlertData.put("childName", sosActivity.childName);
                    sosAlertData.put("latitude", lat);
                    sosAlertData.put("longitude", lng);
                    // Mock-location marker so the parent can tell fabricated GPS apart.
                    sosAlertData.put("mock", isMock);
                    sosAlertData.put("trigger", "Panic button");
                    // Every new alert starts out unhandled.
                    sosAlertData.put("handled", false);
                    if (batteryPct >= 0) sosAlertData.put("battery", batteryPct);

                    // The static SOS state is set before the write is issued, so the one-minute
                    // guard applies right away, even while the write is still in flight.
                    ChildSignedInActivity.pollingActive = true;
                    ChildSignedInActivity.lastSosCheckMillis = SystemClock.elapsedRealtime();
                    // The same value goes to both result listeners.
                    final long sosTapMillis = ChildSignedInActivity.lastSosCheckMillis;
                    ChildSignedInActivity.sosLatitude = lat;
                    ChildSignedInActivity.sosLongitude = lng;
                    // Offline at tap: no internet, or internet while the RTDB connection reads false.
                    ChildSignedInActivity.offlineFlag = sosActivity.hasInternetConnection()
                            ? Boolean.FALSE.equals(sosActivity.isConnected) : true;
                    Log.w("ChildSignedInTAG", "SOS written; offlineAtTap=" + ChildSignedInActivity.offlineFlag
                            + " rtdbConnected=" + sosActivity.isConnected);
                    // Any pending sosRetryRunnable is cancelled on mainHandler before
                    // scheduleSosCheck runs, so a retry from an earlier alert does not run
                    // alongside this one.
                    sosActivity.mainHandler.removeCallbacks(sosActivity.sosRetryRunnable);
                    sosActivity.scheduleSosCheck();
                    // push() generates a new unique child key, so each alert becomes a separate
                    // entry instead of overwriting the previous one.
                    sosActivity.usersRef.child("childs").child(sosActivity.childUid)
                            .child("sosAlerts").push().setValue(sosAlertData)
                            .addOnSuccessListener(new AckSuccessListener(sosActivity, sosTapMillis, 0))
                            .addOnFailureListener(new SendFailureListener(sosActivity, sosTapMillis, lat, lng));
                }
                break;
        }
    }
}
