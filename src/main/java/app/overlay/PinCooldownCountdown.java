/*
 * Counts down a PIN lockout on PinOverlay's prompt: every second it shows the time left from
 * PinLockout in the error line and posts itself again; when the lockout is over it clears the
 * line and lets PinOverlay.refreshOverlayState enable the input again.
 */
package app.overlay;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.security.PinLockout;
import app.security.PinOverlay;

public final class PinCooldownCountdown implements Runnable {
    public final Context context;
    public final TextView errorText;
    public final EditText pinInput;
    public final Button verifyButton;
    public final Handler handler;

    public PinCooldownCountdown(Context context, TextView errorText, EditText pinInput, Button verifyButton,
                                Handler handler) {
        this.context = context;
        this.errorText = errorText;
        this.pinInput = pinInput;
        this.verifyButton = verifyButton;
        this.handler = handler;
    }

    @Override
    public void run() {
        // The prompt was taken down: nothing left to update.
        if (PinOverlay.overlayView == null && !PinOverlay.showing) return;
        long remaining = PinLockout.getCooldownRemaining(context);
        if (remaining > 0L) {
            if (errorText != null) {
                long seconds = (remaining + 999L) / 1000L;
                errorText.setText("\u26d4 Too many wrong PINs. Try again in " + (seconds >= 60
                        ? (seconds / 60) + " min " + (seconds % 60) + " s" : seconds + " s") + ".");
                errorText.setVisibility(View.VISIBLE);
            }
            handler.postDelayed(this, 1000L);
            return;
        }
        if (errorText != null) {
            errorText.setVisibility(View.GONE);
        }
        PinOverlay.refreshOverlayState(context, pinInput, verifyButton, errorText);
    }
}
