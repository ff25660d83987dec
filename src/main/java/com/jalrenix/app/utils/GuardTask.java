/*
 * Runs on handlers owned by MultiWindowGuard and reads and changes its fields directly.
 * covers maps a key to the CoverInfo of a placed cover, and running gates the periodic
 * check. The check task keeps itself alive by reposting on mainHandler. The failsafe sweep reposts
 * on workerHandler until no covers remain.
 */
package com.jalrenix.app.utils;

import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * One of MultiWindowGuard's steps, picked by action: 0 stops the guard, 1 runs a window
 * check and reschedules itself, 2 removes covers that were not re-placed in time, anything
 * else opens the emergency dialer.
 */
public final class GuardTask implements Runnable {
    public final int action;
    public final MultiWindowGuard guard;

    public GuardTask(MultiWindowGuard guard, int action) {
        this.action = action;
        this.guard = guard;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean isInteractive;
        boolean enforce;
        // Default check period; it becomes 2000 with the screen off, or 400 after a cycle that
        // enforced.
        long delayMs = 1000;
        switch (action) {
            case 0:
                WindowManager windowManager = (WindowManager) guard.service.getSystemService("window");
                // Every cover is removed before the map is cleared. The pending failsafe is
                // cancelled before the worker thread quits.
                for (Map.Entry<String, CoverInfo> entry : guard.covers.entrySet()) {
                    guard.removeCover(windowManager, entry.getKey(), entry.getValue(), "guard stopped");
                }
                guard.covers.clear();
                guard.workerHandler.removeCallbacks(guard.delayedCheckRunnable);
                // quitSafely lets messages that are already due run before the looper stops.
                guard.workerThread.quitSafely();
                break;
            case 1:
                if (guard.running) {
                    // Recorded before the check, so the timestamp marks the start of each run.
                    guard.lastRunMillis = SystemClock.uptimeMillis();
                    boolean screenOn = true;
                    try {
                        PowerManager powerManager = (PowerManager) guard.service.getSystemService("power");
                        if (powerManager != null && !powerManager.isInteractive()) {
                            screenOn = false;
                        }
                        isInteractive = screenOn;
                    } catch (Throwable unused) {
                        isInteractive = true;
                    }
                    try {
                        if (isInteractive) {
                            enforce = guard.enforce();
                        } else {
                            guard.publishStatus("screen off", Collections.emptyList());
                            enforce = false;
                        }
                    } catch (Throwable th) {
                        String message = String.valueOf(th.getMessage());
                        // lastCheckError holds the last error text here, so each distinct
                        // message is logged once until it changes.
                        if (!message.equals(guard.lastCheckError)) {
                            guard.lastCheckError = message;
                            Log.w("MultiWindowGuard", "R7c: window check failed: ".concat(message));
                        }
                        enforce = false;
                    }
                    // Checked again because the guard may have stopped during enforce. In that
                    // case nothing is reposted and the loop ends.
                    if (guard.running) {
                        // Removing the callback first leaves at most one pending check, even if
                        // this run was also posted elsewhere.
                        guard.mainHandler.removeCallbacks(guard.checkRunnable);
                        // For example, screen off waits 2000 ms, screen on with enforce true waits
                        // 400 ms, and any other case waits 1000 ms.
                        if (!isInteractive) {
                            delayMs = 2000;
                        } else if (enforce) {
                            delayMs = 400;
                        }
                        guard.mainHandler.postDelayed(guard.checkRunnable, delayMs);
                        break;
                    }
                }
                break;
            case 2:
                guard.getClass();
                long now = SystemClock.uptimeMillis();
                WindowManager sweepWindowManager = (WindowManager) guard.service.getSystemService("window");
                Iterator it = guard.covers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    CoverInfo coverInfo = (CoverInfo) entry.getValue();
                    // Covers whose timestamp is over 2500 ms old are removed. Removing through the
                    // iterator avoids a ConcurrentModificationException during the sweep.
                    if (now - coverInfo.timestamp > 2500) {
                        guard.removeCover(sweepWindowManager, (String) entry.getKey(), coverInfo, "failsafe — not re-placed for 2500 ms");
                        it.remove();
                    }
                }
                // While covers remain, the sweep runs again in 1000 ms. A cover that is not
                // re-placed therefore lives at most about 3500 ms.
                if (!guard.covers.isEmpty()) {
                    guard.workerHandler.postDelayed(guard.delayedCheckRunnable, 1000);
                    break;
                }
                break;
            default:
                guard.getClass();
                Log.w("MultiWindowGuard", "R7c: emergency dialer opened from a window cover");
                // Reached from a window cover; it logs, then hands off to AppPrefs to open the
                // dialer.
                ParentalControlUtils.openEmergencyDialer(guard.service);
                break;
        }
    }
}
