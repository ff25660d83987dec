/*
 * Loads a child's bedtime policy from Firebase in two stages, chosen by mode. With mode 0 it takes
 * the result of a lookup over users/childs, stores the matched child's key and policy reference on
 * the owner fragment, and registers a second instance, with mode 1, as a persistent listener on
 * that reference. Each later policy update copies the stored fields into the fragment's state.
 * While the fragment is attached, it then redraws the switches, times, day chips and contacts.
 */
package app.monitor;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public final class BedtimePolicyListener implements ValueEventListener {

    @NonNull public final BedtimeFragment owner;
    /**
     * 0 handles the one-time child lookup; any other value handles policy updates.
     */
    public final int mode;

    public BedtimePolicyListener(@NonNull BedtimeFragment owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override public final void onDataChange(@NonNull DataSnapshot snapshot) {
        switch (mode) {
            case 0:
                if (snapshot.exists()) {
                    // The value returned for the snapshot is cast to DataSnapshot, and its key
                    // builds the path users/childs/<key>/bedtimePolicy.
                    DataSnapshot firstChild = (DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot);
                    owner.childKey = firstChild.getKey();
                    owner.policyRef = FirebaseDatabase.getInstance().getReference("users/childs")
                            .child(owner.childKey).child("bedtimePolicy");
                    if (owner.policyRef != null) {
                        // Kept on the owner so that onDestroyView can remove exactly this listener
                        // from policyRef.
                        owner.policyListener = new BedtimePolicyListener(owner, 1);
                        owner.policyRef.addValueEventListener(owner.policyListener);
                    }
                }
                break;
            default:
                // Updates can arrive after the fragment is detached, and then nothing is touched.
                if (!owner.isAdded()) return;
                if (snapshot.exists()) {
                    Boolean en = snapshot.child("enabled").getValue(Boolean.class);
                    // A missing or null value counts as false, so an absent flag reads as off.
                    owner.enabled = en != null && en;
                    String st = snapshot.child("startTime").getValue(String.class);
                    // Times change only when present, so the defaults or the last loaded values
                    // survive a missing field.
                    if (st != null) owner.startTime = st;
                    String et = snapshot.child("endTime").getValue(String.class);
                    if (et != null) owner.endTime = et;
                    DataSnapshot daysSnap = snapshot.child("days");
                    if (daysSnap.exists()) {
                        // dayStates is not cleared first, so a day missing from the snapshot keeps
                        // its earlier state; a non-boolean value becomes false.
                        for (DataSnapshot ds : daysSnap.getChildren()) {
                            Boolean v = ds.getValue(Boolean.class);
                            owner.dayStates.put(ds.getKey(), v != null && v);
                        }
                    }
                    // Contacts are rebuilt from scratch on each update, and an entry lacking a
                    // name or a phone is skipped: three stored entries, one without a phone, give
                    // two contacts.
                    owner.contacts.clear();
                    DataSnapshot contactsSnap = snapshot.child("emergencyContacts");
                    if (contactsSnap.exists()) {
                        for (DataSnapshot cs : contactsSnap.getChildren()) {
                            Map<String, String> contact = new HashMap<>();
                            String name  = cs.child("name").getValue(String.class);
                            String phone = cs.child("phone").getValue(String.class);
                            if (name != null && phone != null) {
                                contact.put("name",  name);
                                contact.put("phone", phone);
                                owner.contacts.add(contact);
                            }
                        }
                    }
                    Boolean defVal = snapshot.child("includeDefaultServices").getValue(Boolean.class);
                    owner.includeDefaultServices = defVal != null && defVal;
                    Boolean dcVal = snapshot.child("disableIncomingCalls").getValue(Boolean.class);
                    owner.disableIncomingCalls = dcVal != null && dcVal;
                } else {
                    // With no policy node only enabled is reset; times, days, contacts and the
                    // other flags keep their current values.
                    owner.enabled = false;
                }
                // Refresh the UI with the loaded policy
                if (owner.isAdded()) {
                    // The listener is detached before setChecked because setChecked fires
                    // OnCheckedChangeListener, which would otherwise take this load for a user
                    // change. It is reattached afterwards with mode 0, not the 1 used in
                    // onCreateView.
                    owner.switchBedtime.setOnCheckedChangeListener(null);
                    owner.switchBedtime.setChecked(owner.enabled);
                    BedtimeFragment.tintTrack(owner.switchBedtime, owner.enabled);
                    owner.switchBedtime.setOnCheckedChangeListener(new ToggleListener(owner, 0));

                    owner.layoutScheduleSection.setVisibility(owner.enabled ? View.VISIBLE : View.GONE);
                    owner.txtStartTime.setText(owner.startTime);
                    owner.txtEndTime.setText(owner.endTime);
                    owner.styleDayChip(owner.daySun, "Sun"); owner.styleDayChip(owner.dayMon, "Mon");
                    owner.styleDayChip(owner.dayTue, "Tue"); owner.styleDayChip(owner.dayWed, "Wed");
                    owner.styleDayChip(owner.dayThu, "Thu"); owner.styleDayChip(owner.dayFri, "Fri");
                    owner.styleDayChip(owner.daySat, "Sat");
                    // Rebuilds the contact rows, or the warning card when the list is empty.
                    owner.renderContacts();

                    owner.switchDefaultServices.setOnCheckedChangeListener(null);
                    owner.switchDefaultServices.setChecked(owner.includeDefaultServices);
                    BedtimeFragment.tintTrack(owner.switchDefaultServices, owner.includeDefaultServices);
                    owner.switchDefaultServices.setOnCheckedChangeListener(new ToggleListener(owner, 5));

                    owner.switchDisableCalls.setOnCheckedChangeListener(null);
                    owner.switchDisableCalls.setChecked(owner.disableIncomingCalls);
                    BedtimeFragment.tintTrack(owner.switchDisableCalls, owner.disableIncomingCalls);
                    // The disable-calls switch is rebound through the fragment helper, which uses
                    // mode 4.
                    owner.bindDisableCallsListener();
                }
                break;
        }
    }

    @Override public final void onCancelled(@NonNull DatabaseError error) {}
}
