/*
 * Success of a tamper-alert write: marks the alert acknowledged (so the delayed follow-up does
 * nothing), starts the type's cooldown and frees the type for the next alert.
 */
package com.jalrenix.app.services;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;
import com.jalrenix.app.utils.TamperAlerts;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CacheSuccessListener implements OnSuccessListener {
    public final AtomicBoolean acked;
    public final SharedPreferences prefs;
    /** Preference key of the type's last alert time ("tamperAlertAt_<type>"). */
    public final String lastKey;
    public final String type;

    public CacheSuccessListener(AtomicBoolean acked, SharedPreferences prefs, String lastKey, String type) {
        this.acked = acked;
        this.prefs = prefs;
        this.lastKey = lastKey;
        this.type = type;
    }

    @Override
    public final void onSuccess(Object result) {
        acked.set(true);
        prefs.edit().putLong(lastKey, System.currentTimeMillis()).apply();
        TamperAlerts.tamperAlertsInFlight.remove(type);
    }
}
