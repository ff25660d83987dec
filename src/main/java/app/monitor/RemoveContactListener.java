/*
 * Removes one emergency contact from the bedtime screen by its position. If other contacts remain,
 * it only saves. When the last one goes, it forces bedtime, default services and call blocking
 * off, saves, and resets all three switches without firing their listeners. It then hides the
 * schedule, re-renders the list and shows a dialog offering to add a contact.
 */
package app.monitor;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;

public final class RemoveContactListener implements View.OnClickListener {
    public final BedtimeFragment fragment;
    /**
     * Position captured when the listener was created. It must still match the list when tapped,
     * because remove(int) shifts later entries and throws IndexOutOfBoundsException when out of
     * range.
     */
    public final int index;

    public RemoveContactListener(BedtimeFragment bedtimeFragment, int index) {
        this.fragment = bedtimeFragment;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        BedtimeFragment bedtimeFragment = this.fragment;
        ArrayList contacts = bedtimeFragment.contacts;
        contacts.remove(this.index);
        // While at least one contact is left, the switches may stay on, so only the shortened list
        // is saved.
        if (!contacts.isEmpty()) {
            bedtimeFragment.savePolicy();
            return;
        }
        // Without any emergency contact every lock screen feature is turned off
        boolean hadFeaturesOn = bedtimeFragment.enabled || bedtimeFragment.includeDefaultServices || bedtimeFragment.disableIncomingCalls;
        // hadFeaturesOn is read before the flags are cleared, so the dialog can say whether
        // anything was turned off.
        bedtimeFragment.enabled = false;
        bedtimeFragment.includeDefaultServices = false;
        bedtimeFragment.disableIncomingCalls = false;
        bedtimeFragment.savePolicy();
        // Each switch is detached, unchecked, tinted and rebound with its usual listener (types 0
        // and 5, and bindDisableCallsListener), so the reset is not handled as a user change.
        bedtimeFragment.switchBedtime.setOnCheckedChangeListener(null);
        bedtimeFragment.switchBedtime.setChecked(false);
        BedtimeFragment.tintTrack(bedtimeFragment.switchBedtime, false);
        bedtimeFragment.switchBedtime.setOnCheckedChangeListener(new ToggleListener(bedtimeFragment, 0));
        bedtimeFragment.switchDefaultServices.setOnCheckedChangeListener(null);
        bedtimeFragment.switchDefaultServices.setChecked(false);
        BedtimeFragment.tintTrack(bedtimeFragment.switchDefaultServices, false);
        bedtimeFragment.switchDefaultServices.setOnCheckedChangeListener(new ToggleListener(bedtimeFragment, 5));
        bedtimeFragment.switchDisableCalls.setOnCheckedChangeListener(null);
        bedtimeFragment.switchDisableCalls.setChecked(false);
        BedtimeFragment.tintTrack(bedtimeFragment.switchDisableCalls, false);
        bedtimeFragment.bindDisableCallsListener();
        bedtimeFragment.layoutScheduleSection.setVisibility(View.GONE);
        bedtimeFragment.renderContacts();
        // The dialog needs a context and is skipped when the fragment is detached. It cannot be
        // dismissed without a button, and "Add Contact Now" opens the add contact dialog through
        // DialogClickListener type 0.
        if (bedtimeFragment.getContext() != null) {
            new AlertDialog.Builder(bedtimeFragment.getContext()).setTitle("Emergency Contacts Removed").setMessage("All emergency contacts have been removed.\n\n" + (hadFeaturesOn ? "The following features have been automatically turned OFF:\n• Bedtime Mode\n• India Emergency Services\n• Disable Incoming Calls\n\n" : "") + "Please add at least one emergency contact to enable any lock screen protection features.").setPositiveButton("Add Contact Now", new DialogClickListener(bedtimeFragment, 0)).setNegativeButton("Later", null).setCancelable(false).show();
        }
    }
}
