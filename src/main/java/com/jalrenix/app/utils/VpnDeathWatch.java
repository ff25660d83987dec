/*
 * Binding callbacks that notice when the :vpn process goes away. Connecting only logs; a
 * disconnect or a dead binding passes a reason string to AutostartHelper.
 */
package com.jalrenix.app.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Connection to the :vpn anchor service; logs when the watch comes on and reports
 * disconnects and dead bindings to AutostartHelper.
 */
public final class VpnDeathWatch implements ServiceConnection {

    private static final String TAG = "VpnDeathWatch";

    @Override public void onServiceConnected(ComponentName name, IBinder service) {
        Log.w(TAG, "D45a: :vpn death watch ON (anchor bound)");
    }
    @Override public void onServiceDisconnected(ComponentName name) {
        AutostartHelper.onVpnProcessDied("disconnected");
    }
    /**
     * This is a separate signal from onServiceDisconnected, and the binding does not reconnect by
     * itself after it.
     */
    @Override public void onBindingDied(ComponentName name) {
        AutostartHelper.onVpnProcessDied("binding died");
    }
}
