/*
 * An instance-held PIN prompt drawn by a service (the accessibility service) over the screen it
 * guards, for the key it protects (pendingKey). show puts the PIN layout up in an overlay window
 * and wires Verify to DialogClickHandler case 2, which checks the PIN, records pendingKey as
 * temporarily allowed and calls hideOverlay. While PinLockout reports a lockout, updateVerifyState
 * disables the input, shows the time left and sets overlayLocked (taps are then ignored); it
 * re-checks every second and unlocks the prompt when the lockout ends.
 */
package app.security;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.dialogs.DialogClickHandler;

import com.jalrenix.app.kids.R;

public final class FastSecurityOverlay {
    /** True while a PIN lockout runs; DialogClickHandler ignores taps then. */
    public volatile boolean overlayLocked;
    public final Context service;
    /** The key (usually a package) the prompt unlocks for a short while after a correct PIN. */
    public volatile String pendingKey;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public View overlayView;

    public FastSecurityOverlay(Context service) {
        this.service = service;
    }

    /**
     * Puts the prompt up for {@code key}, or only switches the key when it is already up. Main
     * thread. False when the window could not be added.
     */
    public boolean show(String key) {
        pendingKey = key;
        if (overlayView != null) return true;
        try {
            WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
            View view = LayoutInflater.from(new ContextThemeWrapper(service, R.style.AppTheme))
                    .inflate(R.layout.activity_security_lock, null);
            int type = Build.VERSION.SDK_INT >= 22
                    ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            if (Build.VERSION.SDK_INT >= 26 && !(service instanceof android.accessibilityservice.AccessibilityService)) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, type,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.OPAQUE);
            lp.gravity = Gravity.TOP | Gravity.START;
            wm.addView(view, lp);
            overlayView = view;
            EditText pin = view.findViewById(R.id.pinOverlayPassword);
            Button verify = view.findViewById(R.id.pinOverlayVerify);
            Button cancel = view.findViewById(R.id.pinOverlayCancel);
            TextView error = view.findViewById(R.id.pinErrorText);
            if (verify != null) verify.setOnClickListener(new DialogClickHandler(this, pin, verify, error, 2));
            if (cancel != null) cancel.setOnClickListener(v -> hideOverlay());
            updateVerifyState(pin, verify, error);
            return true;
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("fast PIN overlay not shown: "), "UninstallOverlayGuard");
            return false;
        }
    }

    public void updateVerifyState(final EditText pinInput, final Button verify, final TextView message) {
        long remaining = PinLockout.getCooldownRemaining(service);
        boolean locked = remaining > 0L;
        overlayLocked = locked;
        if (pinInput != null) pinInput.setEnabled(!locked);
        if (verify != null) {
            verify.setEnabled(!locked);
            verify.setAlpha(locked ? 0.4f : 1.0f);
        }
        if (message != null) {
            if (locked) {
                long seconds = (remaining + 999L) / 1000L;
                message.setText("\u26d4 Too many wrong PINs. Try again in " + seconds + " s.");
                message.setVisibility(View.VISIBLE);
            } else {
                message.setVisibility(View.GONE);
            }
        }
        if (locked && overlayView != null) {
            mainHandler.postDelayed(() -> updateVerifyState(pinInput, verify, message), 1000L);
        }
    }

    public void hideOverlay() {
        mainHandler.removeCallbacksAndMessages(null);
        View view = overlayView;
        overlayView = null;
        overlayLocked = false;
        if (view == null) return;
        try {
            ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).removeView(view);
        } catch (Throwable ignored) {}
    }
}
