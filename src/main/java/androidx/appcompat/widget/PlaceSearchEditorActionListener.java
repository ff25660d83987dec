/*
 * The app's own editor-action listener, placed by the shrinker in this library package. Case 1 is
 * the map's search box: the keyboard's search (or done, or Enter) key searches for the typed text.
 */
package androidx.appcompat.widget;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.monitor.LocationFragment;

public final class PlaceSearchEditorActionListener implements TextView.OnEditorActionListener {
    /** The LocationFragment (case 1). */
    public final Object target;
    public final int kind;

    public PlaceSearchEditorActionListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (this.kind) {
            case 1: {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE
                        && !enter) {
                    return false;
                }
                LocationFragment.searchLocation((LocationFragment) this.target, view.getText().toString());
                return true;
            }
            default:
                return false;
        }
    }
}
