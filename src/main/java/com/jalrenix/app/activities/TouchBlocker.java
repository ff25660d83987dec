/*
 * Touch listener that returns true for every event whatever its action code, so each touch is
 * consumed by the view it is attached to.
 */
package com.jalrenix.app.activities;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes all touches on bedtime lock overlay views.
 */
public final class TouchBlocker implements View.OnTouchListener {
    public final int action;

    public TouchBlocker(int action) {
        this.action = action;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (action == 0) {
            return true;
        }
        return true;
    }
}
