/*
 * Security steps posted on the main thread, chosen by kind:
 * 6  - shows PinOverlay's PIN prompt: inflates the PIN layout into an overlay window, records the
 *      view, window manager and time in PinOverlay and wires its buttons; on failure the showing
 *      claim is released so a later request can try again.
 * 10 - the process-start keep-alive check on a paired child phone: (re)sets the keep-alive alarm
 *      and starts the main service when it is not running.
 * 11 - flushes the late-night counters queued by LateNightScheduler.
 */
package app.tasks;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import app.security.PinOverlay;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.services.MainForegroundService;
import com.jalrenix.app.utils.KeepAliveManager;
import com.jalrenix.app.utils.ParentalControlUtils;
import com.jalrenix.app.utils.PendingIncrements;

public final class SecurityActionTask implements Runnable {
    public final Context context;
    public final int kind;

    public SecurityActionTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 6:
                showPinOverlay();
                return;
            case 10:
                processStartCheck();
                return;
            default:
                PendingIncrements.flushPendingIncrements(context, "late_night_pending");
        }
    }

    private void showPinOverlay() {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Context themed = new ContextThemeWrapper(context, R.style.AppTheme);
            View view = LayoutInflater.from(themed).inflate(R.layout.activity_security_lock, null);
            int type = Build.VERSION.SDK_INT >= 26
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, type,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.OPAQUE);
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
            wm.addView(view, lp);
            PinOverlay.windowManager = wm;
            PinOverlay.overlayView = view;
            PinOverlay.lastShownAt = System.currentTimeMillis();
            PinOverlay.bindOverlayButtons(context, view);
        } catch (Throwable t) {
            synchronized (PinOverlay.class) {
                PinOverlay.showing = false;
            }
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("PIN overlay not shown: "), "UninstallOverlayGuard");
        }
    }

    private void processStartCheck() {
        try {
            if (ParentalControlUtils.readKidSafeBoolean(context, "IS_PARENT", false)) return;
            if (ParentalControlUtils.resolveCurrentUid(context) == null) return;
            if (ParentalControlUtils.readKidSafeBoolean(context, "com.jalrenix.app.utils.CHILD_FIRST_LAUNCH", true)) return;
            KeepAliveManager.registerTriggers(context);
            if (Boolean.FALSE.equals(KeepAliveManager.isMainServiceRunning(context))) {
                ContextCompat.startForegroundService(context, new Intent(context, MainForegroundService.class));
                Log.w("KeepAlive", "process start: main service was not running \u2014 started");
            }
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("process-start check failed: "), "KeepAlive");
        }
    }
}
