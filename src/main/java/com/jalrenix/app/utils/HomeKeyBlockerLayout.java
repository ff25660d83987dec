/*
 * The full-screen boot cover's root view: a FrameLayout that swallows the Back, Home, app-switch
 * and menu keys while it has focus, so the cover cannot be dismissed from the keyboard.
 */
package com.jalrenix.app.utils;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public final class HomeKeyBlockerLayout extends FrameLayout {

    public HomeKeyBlockerLayout(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_APP_SWITCH:
            case KeyEvent.KEYCODE_MENU:
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }
}
