/*
 * Success listener of the PIN brute-force alert write: records the alert tier as sent
 * (pin_alert_tier_sent in SecurityLockPrefs), so the same tier is not alerted again.
 */
package app.security;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;

public final class PinAlertTierSentListener implements OnSuccessListener {
    public final SharedPreferences prefs;
    public final int tier;

    public PinAlertTierSentListener(SharedPreferences prefs, int tier) {
        this.prefs = prefs;
        this.tier = tier;
    }

    @Override
    public void onSuccess(Object result) {
        prefs.edit().putInt("pin_alert_tier_sent", tier).apply();
    }
}
