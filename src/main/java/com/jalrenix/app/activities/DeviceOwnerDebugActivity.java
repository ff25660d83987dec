/*
 * Launching this activity does nothing beyond writing one warning log line. finish runs whether or
 * not logging throws, so the activity never stays on screen.
 */
package com.jalrenix.app.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * DeviceOwnerDebugActivity.java
 *
 * Debug entry point; in this build it only logs that it was ignored and finishes.
 */
public class DeviceOwnerDebugActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Log.w("DeviceOwnerDebug", "ignored \u2014 release build");
        } catch (Exception e) {
            Log.e("DeviceOwnerDebug", "debug relinquish failed", e);
        }
        finish();
    }
}
