/*
 * Shows a PIN prompt as a system overlay and keeps its state in static fields shared across
 * callers. showOverlay runs the checks and claims the showing flag under the class lock, then
 * posts the work to the main thread. bindOverlayButtons wires the prompt's views, and
 * refreshOverlayState disables input while PinLockout reports a lockout.
 */
package app.security;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.dialogs.DialogClickHandler;
import app.overlay.PinCooldownCountdown;
import app.tasks.SecurityActionTask;
import com.google.android.material.datepicker.ScreenButtonClickListener;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AutostartHelper;

public abstract class PinOverlay {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static long lastShownAt = 0;
    public static boolean showing = false;
    /**
     * Read by BackKeyClickListener: once set, back no longer clicks Cancel.
     */
    public static boolean dismissed = false;
    public static volatile View overlayView = null;
    public static volatile WindowManager windowManager = null;
    /**
     * Holds the latest requested value; a request made while the prompt is showing replaces it.
     */
    public static volatile String pendingPin = null;

    public static void bindOverlayButtons(final Context context, View view) {
        final EditText editText = (EditText) view.findViewById(R.id.pinOverlayPassword);
        final Button verifyButton = (Button) view.findViewById(R.id.pinOverlayVerify);
        final Button cancelButton = (Button) view.findViewById(R.id.pinOverlayCancel);
        final TextView textView = (TextView) view.findViewById(R.id.pinErrorText);
        refreshOverlayState(context, editText, verifyButton, textView);
        if (editText != null) {
            editText.requestFocus();
        }
        BackKeyClickListener backKeyClickListener = new BackKeyClickListener(cancelButton);
        // Made focusable in touch mode so that the root view itself can receive key events.
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(backKeyClickListener);
        if (editText != null) {
            editText.setOnKeyListener(backKeyClickListener);
        }
        if (verifyButton != null) {
            verifyButton.setOnClickListener(new DialogClickHandler(context, editText, verifyButton, textView, 3));
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new ScreenButtonClickListener(context, 13));
        }
    }

    public static boolean showOverlay(Context context, String pin) {
        if (context == null) {
            return false;
        }
        final Context applicationContext = context.getApplicationContext();
        if (AutostartHelper.isRemotelyUnpaired(applicationContext)) {
            Log.w("UninstallOverlayGuard", "uninstall PIN overlay suppressed: the parent unpaired this phone");
            // Returns true once the phone is unpaired, reporting the request as handled though
            // nothing is shown.
            return true;
        }
        try {
            // Without overlay permission on API 23 and later, or if the check throws, this returns
            // false so the caller knows nothing was shown.
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(applicationContext)) {
                return false;
            }
        } catch (Throwable unused) {
            return false;
        }
        synchronized (PinOverlay.class) {
            if (showing) {
                pendingPin = pin;
                return true;
            }
            // A request within 300 ms of lastShownAt is dropped yet still reported as handled.
            if (System.currentTimeMillis() - lastShownAt < 300) {
                return true;
            }
            showing = true;
            dismissed = false;
            pendingPin = pin;
        }
        mainHandler.post(new SecurityActionTask(applicationContext, 6));
        return true;
    }

    /**
     * Needs the password field and the button; the error text view may be null and is only passed
     * on. During a lockout the entry is cleared, both are disabled, the button is dimmed to 40%
     * alpha and a countdown is posted on the main looper.
     */
    public static void refreshOverlayState(Context context, EditText editText, Button button, TextView textView) {
        if (editText == null || button == null) {
            return;
        }
        if (!PinLockout.isLockedOut(context)) {
            editText.setEnabled(true);
            button.setEnabled(true);
            button.setAlpha(1.0f);
            return;
        }
        editText.setEnabled(false);
        editText.setText("");
        button.setEnabled(false);
        button.setAlpha(0.4f);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new PinCooldownCountdown(context, textView, editText, button, handler));
    }
}
