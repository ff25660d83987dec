/*
 * The filtering VPN's timed tasks, chosen by kind:
 *  0 every 4 h: refreshes the Firebase ID token so the listeners keep their auth.
 *  1 every 30 min: flushes the browsing history buffer.
 *  2 every 60 s: re-checks the schedule windows.
 *  3 once: asks for VPN consent again (posted by deferConsentRequest).
 *  4 the block-all reassertion, 30 s after startBlockAll: re-asserts while block-all is still on
 *    (startBlockAll posts the next one).
 *  5 every 5 min: flushes YouTube usage and re-reads it (fetchYoutubeUsage posts the next one).
 */
package com.jalrenix.app.services;

import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public final class VpnPeriodicTask implements Runnable {
    public final ContentFilteringVpnService service;
    public final int kind;

    public VpnPeriodicTask(ContentFilteringVpnService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    try {
                        user.getIdToken(true);
                    } catch (Throwable t) {
                        Log.w("ContentFilteringVpn", "token refresh failed: " + t.getMessage());
                    }
                }
                service.tokenHandler.postDelayed(this, 14400000L);
                break;
            }
            case 1:
                service.flushBrowsingHistory();
                service.usageHandler.postDelayed(this, 1800000L);
                break;
            case 2:
                ContentFilteringVpnService.applySchedules(service);
                service.usageHandler.postDelayed(this, 60000L);
                break;
            case 3:
                service.requestVpnConsent();
                break;
            case 4:
                if (service.blockingAll) {
                    service.startBlockAll();
                }
                break;
            case 5:
            default:
                service.flushYoutubeUsage();
                service.fetchYoutubeUsage();
                break;
        }
    }
}
