/*
 * Shared by the PIN overlay's root view and its password field, so the back key reaches Cancel
 * whichever of them has focus.
 */
package app.security;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

/**
 * Routes the back key-up on the PIN prompt to its Cancel button, unless the prompt has
 * since been dismissed. The key is consumed either way.
 */
public final class BackKeyClickListener implements View.OnKeyListener {
    public final Button button;

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only the back key (code 4) on release (action 1) is handled; its key-down and all other
        // keys are left to the view.
        if (keyCode != 4 || event.getAction() != 1) {
            return false;
        }
        if (!PinOverlay.dismissed) {
            Button button = this.button;
            if (button != null) {
                button.performClick();
                return true;
            }
        }
        return true;
    }

    public BackKeyClickListener(Button button) {
        this.button = button;
    }
}
