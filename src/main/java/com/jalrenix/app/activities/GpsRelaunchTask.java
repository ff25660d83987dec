/*
 * Reopens GpsRequiredActivity in front of everything when location is still off at the moment this
 * task runs, and does nothing once location is back on. The int given at construction picks the
 * branch: 0 also logs a warning, and any other value relaunches without logging. The activity is
 * used only to call isLocationEnabled() and to reach its application context.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.util.Log;

public final class GpsRelaunchTask implements Runnable {
    public final int mode;
    public final GpsRequiredActivity activity;

    public GpsRelaunchTask(GpsRequiredActivity gpsRequiredActivity, int mode) {
        this.mode = mode;
        this.activity = gpsRequiredActivity;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        GpsRequiredActivity gpsRequiredActivity = this.activity;
        switch (mode) {
            case 0:
                // Checked again at run time, so a user who turned location on after the task was
                // scheduled is not sent back to the lockout.
                if (gpsRequiredActivity.isLocationEnabled()) {
                    return;
                }
                Log.w("GpsRequiredActivity", "20 seconds passed, GPS still off. Re-launching lockout.");
                // The start comes from the application context, not the activity, which Android
                // allows only with a new-task flag in the intent.
                Intent gpsIntent = new Intent(gpsRequiredActivity.getApplicationContext(), GpsRequiredActivity.class);
                // NEW_TASK | CLEAR_TOP | SINGLE_TOP
                gpsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                gpsRequiredActivity.getApplicationContext().startActivity(gpsIntent);
                return;
            default:
                if (gpsRequiredActivity.isLocationEnabled()) {
                    return;
                }
                Intent gpsIntent2 = new Intent(gpsRequiredActivity.getApplicationContext(), GpsRequiredActivity.class);
                gpsIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                gpsRequiredActivity.getApplicationContext().startActivity(gpsIntent2);
                return;
        }
    }
}
