/*
 * Packs many unrelated Runnable bodies into one class: the constructor stores a selector and a
 * target, and run() casts the target to the type that selector expects and performs one step on
 * it. Several cases post this same instance again through a handler or an animation post, which
 * makes a polling loop that ends when its condition fails or its owner finishes.
 */
package androidx.activity;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.jalrenix.app.ai.CollectionUtils;
import com.jalrenix.app.activities.BlockedAppActivity;
import com.jalrenix.app.activities.ForeignVpnBlockActivity;
import com.jalrenix.app.activities.GpsEnforcerActivity;
import com.jalrenix.app.activities.ParentSignedInActivity;
import com.jalrenix.app.activities.YouTubeBlockedActivity;
import com.jalrenix.app.services.BootGuardService;
import com.jalrenix.app.services.MainForegroundService;
import com.jalrenix.app.services.PauseGapCoverVpnService;
import com.jalrenix.app.utils.ForeignVpnGuard;

import java.util.concurrent.ConcurrentHashMap;

// Runs one of several merged tasks, selected by kind.
public final class PeriodicCheckTask implements Runnable {
    /**
     * Any value without its own case does nothing.
     */
    public final int kind;
    /**
     * The required type depends on kind; a mismatch only shows up as ClassCastException when run()
     * executes.
     */
    public final Object target;

    public PeriodicCheckTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // usedSeconds (0) is the fallback handed to getYoutubeValue in case 15; keepOpen and
        // internetPaused start at 1 and false and are overwritten only by cases 12 and 17.
        Long usedSeconds = 0L;
        int keepOpen = 1;
        boolean internetPaused = false;
        switch (this.kind) {
            case 12:
                ForeignVpnBlockActivity foreignVpnBlockActivity = (ForeignVpnBlockActivity) this.target;
                // Stays open only while the internet is paused and a foreign VPN is up or VPN consent is missing.
                if (ForeignVpnGuard.isInternetPaused(foreignVpnBlockActivity)) {
                    if (ForeignVpnGuard.findForeignVpnNetworks(foreignVpnBlockActivity).isEmpty()) {
                        // A null from prepare means VPN consent is already held, and a throw from
                        // prepare is treated the same way; in both cases keepOpen becomes 0 and the
                        // screen closes.
                        try {
                            if (VpnService.prepare(foreignVpnBlockActivity) == null) {
                                keepOpen = 0;
                            }
                        } catch (Throwable ignored) {
                            keepOpen = 0;
                        }
                    }
                } else {
                    keepOpen = 0;
                }
                if (keepOpen == 0) {
                    foreignVpnBlockActivity.finish();
                    return;
                }
                // While the screen stays open it refreshes its VPN state and checks again every
                // 1000 ms by posting this runnable.
                foreignVpnBlockActivity.refreshVpnState();
                foreignVpnBlockActivity.handler.postDelayed(this, 1000L);
                return;
            case 13:
                GpsEnforcerActivity gpsEnforcerActivity = (GpsEnforcerActivity) this.target;
                // finishIfGpsEnabled may finish the activity; the isFinishing check below is what
                // ends the 2000 ms polling loop.
                gpsEnforcerActivity.finishIfGpsEnabled();
                if (gpsEnforcerActivity.isFinishing()) {
                    return;
                }
                gpsEnforcerActivity.handler.postDelayed(this, 2000L);
                return;
            case 14:
                ((ParentSignedInActivity) ((common.OwnerRef) this.target).owner).swipeRefresh.setRefreshing(false);
                return;
            case 15:
                // Runs about once per second: it adds one second of usage under the package key,
                // then stops, hands off to BlockedAppActivity, or posts itself again.
                MainForegroundService mainForegroundService = MainForegroundService.instance;
                if (mainForegroundService != null) {
                    ConcurrentHashMap usageSeconds = mainForegroundService.appUsageSeconds;
                    if (usageSeconds != null) {
                        // usedSeconds (0) is passed to getYoutubeValue as the fallback, and that result plus
                        // one is stored back under the key.
                        usageSeconds.put("com.google.android.youtube", Long.valueOf(((Long) CollectionUtils.getYoutubeValue(usageSeconds, usedSeconds)).longValue() + 1));
                    }
                    ConcurrentHashMap usageReread = mainForegroundService.appUsageSeconds;
                    if (usageReread != null) {
                        ((Long) CollectionUtils.getYoutubeValue(usageReread, usedSeconds)).longValue();
                    }
                    mainForegroundService.getTimeLimitTotal();
                    YouTubeBlockedActivity youTubeBlockedActivity = (YouTubeBlockedActivity) this.target;
                    // When checkBlockedApp returns true the loop ends here without posting itself
                    // again.
                    if (youTubeBlockedActivity.checkBlockedApp(mainForegroundService)) {
                        return;
                    }
                    if (mainForegroundService.shouldBlockApp("com.google.android.youtube")) {
                        boolean hardBlocked = mainForegroundService.isHardBlocked("com.google.android.youtube");
                        int timeLimitTotal = mainForegroundService.getTimeLimitTotal();
                        Intent intent = new Intent(youTubeBlockedActivity, BlockedAppActivity.class);
                        // NEW_TASK | CLEAR_TOP | SINGLE_TOP
                        intent.setFlags(872415232);
                        intent.putExtra("com.jalrenix.app.services.BLOCKED_APP_NAME_EXTRA", "YouTube");
                        // isTimeLimitAction is the inverse of hardBlocked, and only the time-limit
                        // case carries usage figures.
                        intent.putExtra("isTimeLimitAction", !hardBlocked);
                        intent.putExtra("isFocusModeAction", false);
                        if (!hardBlocked) {
                            ConcurrentHashMap usageForExtra = mainForegroundService.appUsageSeconds;
                            if (usageForExtra != null) {
                                usedSeconds = Long.valueOf(((Long) CollectionUtils.getYoutubeValue(usageForExtra, usedSeconds)).longValue());
                            } else {
                                usedSeconds = 0L;
                            }
                            // Usage is kept in seconds but sent as whole minutes, so 185 s becomes
                            // "3"; timeLimitTotal is sent unchanged.
                            intent.putExtra("timeLimitUsed", String.valueOf(usedSeconds.longValue() / 60));
                            intent.putExtra("timeLimitTotal", String.valueOf(timeLimitTotal));
                        }
                        youTubeBlockedActivity.startActivity(intent);
                        youTubeBlockedActivity.finish();
                        return;
                    }
                } else {
                    Log.w("SafeYouTube", "SafeMode timer: MainForegroundService.getInstance() is null");
                }
                ((YouTubeBlockedActivity) this.target).handler.postDelayed(this, 1000L);
                return;
            case 16:
                try {
                    // A failing tick is logged and the service carries on; afterwards it either
                    // posts itself again in 1000 ms or, when shouldStop is true, leaves the
                    // foreground and stops.
                    BootGuardService.tick((BootGuardService) this.target);
                } catch (Throwable tickError) {
                    try {
                        Log.e("BootGuardService", "tick failed — continuing", tickError);
                    } catch (Throwable logError) {
                        if (!BootGuardService.shouldStop((BootGuardService) this.target)) {
                            ((BootGuardService) this.target).handler.postDelayed(this, 1000L);
                        } else {
                            try {
                                ((BootGuardService) this.target).stopForeground(true);
                            } catch (Exception ignored) {
                            }
                            ((BootGuardService) this.target).stopSelf();
                        }
                        throw logError;
                    }
                }
                if (!BootGuardService.shouldStop((BootGuardService) this.target)) {
                    ((BootGuardService) this.target).handler.postDelayed(this, 1000L);
                    return;
                }
                BootGuardService bootGuardService = (BootGuardService) this.target;
                bootGuardService.getClass();
                try {
                    // A failure in stopForeground is ignored so that stopSelf still runs.
                    bootGuardService.stopForeground(true);
                } catch (Exception ignored) {
                }
                bootGuardService.stopSelf();
                return;
            case 17:
                PauseGapCoverVpnService pauseGapCoverVpnService = (PauseGapCoverVpnService) this.target;
                // Acts only while a tunnel descriptor is held: the tunnel is stopped when the
                // internetPaused preference is false or cannot be read, or when the tunnel thread
                // has died, and otherwise the check repeats every 1000 ms.
                if (pauseGapCoverVpnService.tunnelFd != null) {
                    try {
                        internetPaused = pauseGapCoverVpnService.getSharedPreferences("com.jalrenix.app.cache", 0).getBoolean("internetPaused", false);
                    } catch (Throwable ignored) {
                    }
                    if (!internetPaused) {
                        Log.w("PauseGapCoverVpn", "D45a: gap cover DOWN (reason: the pause ended)");
                        pauseGapCoverVpnService.stopTunnel();
                        return;
                    }
                    Thread tunnelThread = pauseGapCoverVpnService.tunnelThread;
                    if (tunnelThread != null && tunnelThread.isAlive()) {
                        pauseGapCoverVpnService.mainHandler.postDelayed(this, 1000L);
                        return;
                    }
                    Log.w("PauseGapCoverVpn", "D45a: gap cover DOWN (reason: handover — the :vpn tunnel took over (reader dead, agent torn down))");
                    pauseGapCoverVpnService.stopTunnel();
                    return;
                }
                return;
        }
    }
}
