/*
 * One click handler shared by two unrelated callers, chosen by action. Codes 0 and 1 act on a
 * PermissionExplanationDialog, while any other code casts target to y_2 and updates a selection on
 * its host. Because target is an Object cast separately in each branch, pairing an action with the
 * wrong kind of target throws ClassCastException.
 */
package app.dialogs;

import android.view.View;

import java.util.Calendar;

public final class MultiActionClickListener
implements View.OnClickListener {
    public final int action;
    public final Object target;
    /**
     * For codes 0 and 1 this is the request code or switch id handed to the listener; otherwise it
     * is the number passed to p_2.a.
     */
    public final int value;

    public MultiActionClickListener(Object target, int value, int action) {
        this.action = action;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void onClick(View rootView) {
        int action = this.action;
        int value = this.value;
        Object target = this.target;
        switch (action) {
            // Reject reports value, which PermissionExplanationDialog sets to the switch id;
            // accept below reports the request code.
            case 1: {
                PermissionExplanationDialog dialog = (PermissionExplanationDialog)target;
                dialog.listener.onRequestCanceled(value);
                dialog.dismiss();
                return;
            }
            case 0: {
                PermissionExplanationDialog dialog = (PermissionExplanationDialog)target;
                dialog.listener.openLocationSettings(value);
                dialog.dismiss();
                return;
            }
            default: {
                com.google.android.material.datepicker.y_2 owner = (com.google.android.material.datepicker.y_2)target;
                com.google.android.material.datepicker.p_2 picked = com.google.android.material.datepicker.p_2.a(value, owner.d.d.b);
                com.google.android.material.datepicker.l_2 host = owner.d;
                com.google.android.material.datepicker.c_2 range = host.c;
                com.google.android.material.datepicker.p_2 lower = range.a;
                Calendar lowerCalendar = lower.a;
                Calendar pickedCalendar = picked.a;
                // Keep the picked value within the allowed range.
                if (pickedCalendar.compareTo(lowerCalendar) < 0) {
                    // The bound object itself replaces picked, so host.h receives either the
                    // computed value or one of range's two ends.
                    picked = lower;
                } else {
                    com.google.android.material.datepicker.p_2 upper = range.b;
                    if (pickedCalendar.compareTo(upper.a) > 0) {
                        picked = upper;
                    }
                }
                host.h(picked);
                host.i(1);
            }
        }
    }
}
