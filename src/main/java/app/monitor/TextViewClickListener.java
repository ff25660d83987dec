/*
 * When clicked, opens a time picker for one TextView by calling pickTime on the hosting
 * FocusModeFragment.
 */
package app.monitor;

import android.view.View;
import android.widget.TextView;

public final class TextViewClickListener implements View.OnClickListener {
    public final int mode;
    public final FocusModeFragment host;
    public final TextView textView;
    public TextViewClickListener(FocusModeFragment host, TextView textView, int mode) {
        this.mode = mode;
        this.host = host;
        this.textView = textView;
    }

    @Override
    public final void onClick(View view) {
        TextView targetView = this.textView;
        FocusModeFragment host = this.host;
        // Both branches call pickTime with the same view, so the mode value has no effect on the
        // result.
        switch (this.mode) {
            case 0:
                host.pickTime(targetView);
                break;
            default:
                host.pickTime(targetView);
                break;
        }
    }
}
