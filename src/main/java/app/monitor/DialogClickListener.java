/*
 * Handles dialog buttons on the bedtime screen, with type choosing the action. Type 0 opens the
 * add contact dialog. Confirming call blocking (type 1) is the only path that turns it on: the
 * flag is set, the switch is checked with its listener detached, then tinted, rebound and saved.
 * Cancel only rebinds the listener, leaving the switch off as ToggleListener left it.
 */
package app.monitor;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    // 0: add contact, 1: confirm disabling calls, otherwise cancel disabling calls
    public final int type;
    public final BedtimeFragment fragment;

    public DialogClickListener(BedtimeFragment bedtimeFragment, int type) {
        this.type = type;
        this.fragment = bedtimeFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        BedtimeFragment bedtimeFragment = this.fragment;
        switch (this.type) {
            case 0: {
                bedtimeFragment.showAddContactDialog();
                return;
            }
            case 1:
                bedtimeFragment.disableIncomingCalls = true;
                bedtimeFragment.switchDisableCalls.setOnCheckedChangeListener(null);
                // The listener is detached first so that setChecked(true) does not reach
                // ToggleListener and open the confirmation again.
                bedtimeFragment.switchDisableCalls.setChecked(true);
                BedtimeFragment.tintTrack(bedtimeFragment.switchDisableCalls, true);
                bedtimeFragment.bindDisableCallsListener();
                bedtimeFragment.savePolicy();
                return;
            default: {
                bedtimeFragment.bindDisableCallsListener();
                return;
            }
        }
    }
}
