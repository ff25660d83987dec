/*
 * Runs on handlers owned by MultiWindowGuard and reads and changes its fields directly.
 * windowStates maps a key to the CoverInfo of a placed cover, and running gates the periodic
 * check. The check task keeps itself alive by reposting on mainHandler. The failsafe sweep reposts
 * on workerHandler until no covers remain.
 */
package com.jalrenix.app.utils;

import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * One of MultiWindowGuard's steps, picked by action: 0 stops the guard, 1 runs a window
 * check and reschedules itself, 2 removes covers that were not re-placed in time, anything
 * else opens the emergency dialer.
 */
public final class GuardTask implements Runnable {
    public final int action;
    public final MultiWindowGuard guard;

    public GuardTask(MultiWindowGuard multiWindowGuard, int i) {
        this.action = i;
        this.guard = multiWindowGuard;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean isInteractive;
        boolean enforce;
        int i = this.action;
        // Default check period; it becomes 2000 with the screen off, or 400 after a cycle that
        // enforced.
        long delayMs = 1000;
        MultiWindowGuard multiWindowGuard = this.guard;
        switch (i) {
            case 0:
                WindowManager windowManager = (WindowManager) multiWindowGuard.service.getSystemService("window");
                HashMap hashMap = multiWindowGuard.windowStates;
                // Every cover is removed before the map is cleared. The pending failsafe is
                // cancelled before the worker thread quits.
                for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                    multiWindowGuard.removeCover(windowManager, (String) entry.getKey(), (CoverInfo) entry.getValue(), "guard stopped");
                }
                hashMap.clear();
                multiWindowGuard.workerHandler.removeCallbacks(multiWindowGuard.delayedCheckRunnable);
                // quitSafely lets messages that are already due run before the looper stops.
                multiWindowGuard.workerThread.quitSafely();
                break;
            case 1:
                if (multiWindowGuard.running) {
                    // Recorded before the check, so the timestamp marks the start of each run.
                    multiWindowGuard.lastRunMillis = SystemClock.uptimeMillis();
                    boolean screenOn = true;
                    try {
                        PowerManager powerManager = (PowerManager) multiWindowGuard.service.getSystemService("power");
                        if (powerManager != null && !powerManager.isInteractive()) {
                            screenOn = false;
                        }
                        isInteractive = screenOn;
                    } catch (Throwable unused) {
                        isInteractive = true;
                    }
                    try {
                        if (isInteractive) {
                            enforce = multiWindowGuard.enforce();
                        } else {
                            multiWindowGuard.publishStatus("screen off", Collections.emptyList());
                            enforce = false;
                        }
                    } catch (Throwable th) {
                        String valueOf = String.valueOf(th.getMessage());
                        // lastCoverPackage holds the last error text here, so each distinct
                        // message is logged once until it changes.
                        if (!valueOf.equals(multiWindowGuard.lastCoverPackage)) {
                            multiWindowGuard.lastCoverPackage = valueOf;
                            Log.w("MultiWindowGuard", "R7c: window check failed: ".concat(valueOf));
                        }
                        enforce = false;
                    }
                    // Checked again because the guard may have stopped during enforce. In that
                    // case nothing is reposted and the loop ends.
                    if (multiWindowGuard.running) {
                        // Removing the callback first leaves at most one pending check, even if
                        // this run was also posted elsewhere.
                        multiWindowGuard.mainHandler.removeCallbacks(multiWindowGuard.checkRunnable);
                        Handler handler = multiWindowGuard.mainHandler;
                        GuardTask guardTask = multiWindowGuard.checkRunnable;
                        // For example, screen off waits 2000 ms, screen on with enforce true waits
                        // 400 ms, and any other case waits 1000 ms.
                        if (!isInteractive) {
                            delayMs = 2000;
                        } else if (enforce) {
                            delayMs = 400;
                        }
                        handler.postDelayed(guardTask, delayMs);
                        break;
                    }
                }
                break;
            case 2:
                multiWindowGuard.getClass();
                long uptimeMillis2 = SystemClock.uptimeMillis();
                WindowManager windowManager2 = (WindowManager) multiWindowGuard.service.getSystemService("window");
                HashMap hashMap2 = multiWindowGuard.windowStates;
                Iterator it = hashMap2.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry2 = (Map.Entry) it.next();
                    CoverInfo coverInfo = (CoverInfo) entry2.getValue();
                    // Covers whose timestamp is over 2500 ms old are removed. Removing through the
                    // iterator avoids a ConcurrentModificationException during the sweep.
                    if (uptimeMillis2 - coverInfo.timestamp > 2500) {
                        multiWindowGuard.removeCover(windowManager2, (String) entry2.getKey(), coverInfo, "failsafe — not re-placed for 2500 ms");
                        it.remove();
                    }
                }
                // While covers remain, the sweep runs again in 1000 ms. A cover that is not
                // re-placed therefore lives at most about 3500 ms.
                if (!hashMap2.isEmpty()) {
                    multiWindowGuard.workerHandler.postDelayed(multiWindowGuard.delayedCheckRunnable, 1000);
                    break;
                }
                break;
            default:
                multiWindowGuard.getClass();
                Log.w("MultiWindowGuard", "R7c: emergency dialer opened from a window cover");
                // Reached from a window cover; it logs, then hands off to AppPrefs to open the
                // dialer.
                ParentalControlUtils.openEmergencyDialer(multiWindowGuard.service);
                break;
        }
    }
}
