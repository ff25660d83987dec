/*
 * Handles the three switches on the bedtime screen, with type choosing the switch; 5 falls through
 * to the default branch, which acts like 2. A switch may only be turned on while at least one
 * emergency contact exists. Otherwise it is flipped back off with its listener detached, a dialog
 * asks for a contact, and a fresh listener is attached. Accepted changes write the matching flag,
 * tint the switch and call savePolicy. Turning on call blocking is not applied here but handed to
 * a confirmation dialog.
 */
package app.monitor;

import android.widget.CompoundButton;

public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    // 0, 1: bedtime switch; 2 and default: default services switch; 3, 4: disable calls switch
    public final int type;
    public final BedtimeFragment fragment;

    public ToggleListener(BedtimeFragment bedtimeFragment, int type) {
        this.type = type;
        this.fragment = bedtimeFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        BedtimeFragment bedtimeFragment = this.fragment;
        switch (this.type) {
            case 0:
                if (isChecked && bedtimeFragment.contacts.isEmpty()) {
                    // The listener is removed before setChecked(false) so the reset does not call
                    // onCheckedChanged again; it is then reattached as type 0.
                    bedtimeFragment.switchBedtime.setOnCheckedChangeListener(null);
                    bedtimeFragment.switchBedtime.setChecked(false);
                    bedtimeFragment.showAddContactFirstDialog();
                    bedtimeFragment.switchBedtime.setOnCheckedChangeListener(new ToggleListener(bedtimeFragment, 0));
                    return;
                }
                bedtimeFragment.enabled = isChecked;
                // The schedule section is shown only while bedtime is on (0 is VISIBLE, 8 is
                // GONE).
                bedtimeFragment.layoutScheduleSection.setVisibility(isChecked ? 0 : 8);
                BedtimeFragment.tintTrack(bedtimeFragment.switchBedtime, isChecked);
                // The flag and the tint are set before savePolicy is called.
                bedtimeFragment.savePolicy();
                return;
            case 1:
                // Type 1 takes the same steps as type 0 and also reattaches a type 0 listener.
                if (isChecked && bedtimeFragment.contacts.isEmpty()) {
                    bedtimeFragment.switchBedtime.setOnCheckedChangeListener(null);
                    bedtimeFragment.switchBedtime.setChecked(false);
                    bedtimeFragment.switchBedtime.setOnCheckedChangeListener(null);
                    bedtimeFragment.showAddContactFirstDialog();
                    bedtimeFragment.switchBedtime.setOnCheckedChangeListener(new ToggleListener(bedtimeFragment, 0));
                    return;
                }
                bedtimeFragment.enabled = isChecked;
                bedtimeFragment.layoutScheduleSection.setVisibility(isChecked ? 0 : 8);
                BedtimeFragment.tintTrack(bedtimeFragment.switchBedtime, isChecked);
                bedtimeFragment.savePolicy();
                return;
            case 2:
                if (isChecked && bedtimeFragment.contacts.isEmpty()) {
                    bedtimeFragment.switchDefaultServices.setOnCheckedChangeListener(null);
                    bedtimeFragment.switchDefaultServices.setChecked(false);
                    bedtimeFragment.showAddContactFirstDialog();
                    // The default services switch is rebound with type 5, which the default branch
                    // handles the same way as 2.
                    bedtimeFragment.switchDefaultServices.setOnCheckedChangeListener(new ToggleListener(bedtimeFragment, 5));
                    return;
                }
                bedtimeFragment.includeDefaultServices = isChecked;
                BedtimeFragment.tintTrack(bedtimeFragment.switchDefaultServices, isChecked);
                bedtimeFragment.savePolicy();
                return;
            case 3:
                if (isChecked && bedtimeFragment.contacts.isEmpty()) {
                    bedtimeFragment.switchDisableCalls.setOnCheckedChangeListener(null);
                    bedtimeFragment.switchDisableCalls.setChecked(false);
                    bedtimeFragment.showAddContactFirstDialog();
                    bedtimeFragment.bindDisableCallsListener();
                    return;
                } else if (isChecked) {
                    bedtimeFragment.switchDisableCalls.setOnCheckedChangeListener(null);
                    bedtimeFragment.switchDisableCalls.setChecked(false);
                    bedtimeFragment.confirmDisableCalls();
                    return;
                } else {
                    // Turning it off needs no confirmation and is saved at once.
                    bedtimeFragment.disableIncomingCalls = false;
                    BedtimeFragment.tintTrack(bedtimeFragment.switchDisableCalls, false);
                    bedtimeFragment.savePolicy();
                    return;
                }
            case 4:
                // Type 4 repeats type 3 step for step.
                if (isChecked && bedtimeFragment.contacts.isEmpty()) {
                    bedtimeFragment.switchDisableCalls.setOnCheckedChangeListener(null);
                    bedtimeFragment.switchDisableCalls.setChecked(false);
                    bedtimeFragment.showAddContactFirstDialog();
                    bedtimeFragment.bindDisableCallsListener();
                    return;
                } else if (isChecked) {
                    bedtimeFragment.switchDisableCalls.setOnCheckedChangeListener(null);
                    bedtimeFragment.switchDisableCalls.setChecked(false);
                    bedtimeFragment.confirmDisableCalls();
                    return;
                } else {
                    bedtimeFragment.disableIncomingCalls = false;
                    BedtimeFragment.tintTrack(bedtimeFragment.switchDisableCalls, false);
                    bedtimeFragment.savePolicy();
                    return;
                }
            default:
                // Reached by type 5 and any unknown type, with the same steps as type 2.
                if (isChecked && bedtimeFragment.contacts.isEmpty()) {
                    bedtimeFragment.switchDefaultServices.setOnCheckedChangeListener(null);
                    bedtimeFragment.switchDefaultServices.setChecked(false);
                    bedtimeFragment.showAddContactFirstDialog();
                    bedtimeFragment.switchDefaultServices.setOnCheckedChangeListener(new ToggleListener(bedtimeFragment, 5));
                    return;
                }
                bedtimeFragment.includeDefaultServices = isChecked;
                BedtimeFragment.tintTrack(bedtimeFragment.switchDefaultServices, isChecked);
                bedtimeFragment.savePolicy();
                return;
        }
    }
}
