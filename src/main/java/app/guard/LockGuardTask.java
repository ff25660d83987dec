/*
 * Guard steps posted on handlers, chosen by kind:
 * 2 - on the main thread after a correct PIN: takes PinOverlay's prompt window down and clears its
 *     showing / pending state.
 * 3 - ActivationGuard's failsafe: removes a boot cover that nobody took down.
 * 4 - BootLockGuard's enforcement run on its thread: while the parent's lock holds it keeps the
 *     level-2 cover up and locks the screen whenever the keyguard is down, and above the keyguard
 *     it raises the call screen over any app that must be blocked; it repeats every second. When
 *     the lock no longer holds it stops the guard.
 */
package app.guard;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import app.security.PinOverlay;

import com.jalrenix.app.utils.ActivationGuard;
import com.jalrenix.app.utils.BootLockGuard;

public final class LockGuardTask implements Runnable {
    public final int kind;

    public LockGuardTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                View view = PinOverlay.overlayView;
                WindowManager wm = PinOverlay.windowManager;
                if (view != null && wm != null) {
                    try {
                        wm.removeView(view);
                    } catch (Throwable t) {
                        Log.w("PinOverlay", "overlay remove failed: " + t.getMessage());
                    }
                }
                synchronized (PinOverlay.class) {
                    PinOverlay.overlayView = null;
                    PinOverlay.showing = false;
                    PinOverlay.pendingPin = null;
                    PinOverlay.lastShownAt = System.currentTimeMillis();
                }
                return;
            }
            case 3:
                ActivationGuard.removeBootCover("failsafe");
                return;
            default: {
                Context context = BootLockGuard.appContext;
                if (context == null || !BootLockGuard.active) return;
                if (!BootLockGuard.shouldGuard(context)) {
                    BootLockGuard.stop("the lock no longer holds");
                    return;
                }
                boolean keyguardUp = false;
                try {
                    KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    keyguardUp = km != null && km.isKeyguardLocked();
                } catch (Throwable ignored) {}
                if (!keyguardUp) {
                    ActivationGuard.showBootCover(context, 2, "screen lock", false);
                    try {
                        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        if (dpm != null) dpm.lockNow();
                    } catch (Throwable t) {
                        Log.w("BootLockGuard", "lockNow failed (device admin off?): " + t.getMessage());
                    }
                } else {
                    String[] out = new String[1];
                    if (BootLockGuard.checkForegroundApp(context, out) == 2) {
                        BootLockGuard.raiseCallScreen(context, out[0]);
                    }
                }
                BootLockGuard.lastCheckMs = System.currentTimeMillis();
                Handler h = BootLockGuard.guardHandler;
                if (h != null && BootLockGuard.active) {
                    h.removeCallbacks(this);
                    h.postDelayed(this, 1000L);
                }
            }
        }
    }
}
