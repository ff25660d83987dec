/*
 * Reacts to the two Focus Mode switches: mode 0 is the master toggle and any other mode is the
 * allow-calls toggle.
 */
package app.monitor;

import android.widget.CompoundButton;

public final class ToggleSwitchListener implements CompoundButton.OnCheckedChangeListener {

    private final int mode;
    private final FocusModeFragment owner;

    public ToggleSwitchListener(FocusModeFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (mode) {

            case 0:
                // Tinting runs on every change, including ones set by code, so the colors always
                // follow the state.
                FocusModeFragment.tintSwitch(owner.masterToggle, isChecked);
                // Only a user press starts or stops focus; changes made with setChecked do not.
                // Turning the switch on starts a 60-minute session.
                if (buttonView.isPressed()) {
                    if (!isChecked) {
                        owner.stopFocusMode();
                    } else {
                        int defaultMinutes = 60;
                        owner.startFocusFor(defaultMinutes);
                    }
                }
                break;

            default:
                FocusModeFragment.tintSwitch(owner.allowCallsToggle, isChecked);
                // Writes allowCalls under policyRef only for a user press and only once the
                // reference exists.
                if (buttonView.isPressed() && owner.policyRef != null) {
                    owner.policyRef.child("allowCalls").setValue(isChecked);
                }
                break;
        }
    }

}
