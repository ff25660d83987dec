/*
 * The app's own spinner listener, placed by the shrinker in this library package. Case 2 is the
 * lock dialog's "Now / Schedule" choice: the start and end time row is shown only for Schedule
 * (position 1).
 */
package androidx.appcompat.widget;

import android.view.View;
import android.widget.AdapterView;

import app.dialogs.LockDialogFragment;

public final class LockModeSelectedListener implements AdapterView.OnItemSelectedListener {
    /** The LockDialogFragment (case 2). */
    public final Object target;
    public final int kind;

    public LockModeSelectedListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (this.kind) {
            case 2: {
                LockDialogFragment dialog = (LockDialogFragment) this.target;
                if (dialog.timeLayout != null) {
                    dialog.timeLayout.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                }
                return;
            }
            default:
                return;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
