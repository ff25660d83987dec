/*
 * A Firebase value listener whose behaviour depends on the mode; its untyped fields are cast
 * differently per mode. Modes 0 and 1 work as a pair sharing two one-element arrays. Mode 0 stores
 * the boolean it reads in the flags array, mode 1 stores the long in the timestamps array, and
 * each then calls updateDeviceStatus with its fresh value and the other's last known value. This
 * way, whichever event arrives first, the status is updated with the best data available. Other
 * modes treat the fields as a Bundle and a WellBeingReportsFragment and show that fragment on the
 * ChildDetailsActivity owner.
 */
package com.jalrenix.app.activities;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.monitor.WellBeingReportsFragment;

/**
 * Modes 0 and 1 read a flag and a timestamp of the child and update the device
 * status; any other mode opens the well-being reports of the first child found.
 */
public final class ChildDataListener implements ValueEventListener {
    public final int mode;
    public final Object owner;
    /**
     * This holds the long[] timestamp holder in modes 0 and 1, and the fragment to show in other
     * modes.
     */
    public final Object private_data;
    /**
     * This holds the boolean[] flag holder in modes 0 and 1, and the Bundle used as fragment
     * arguments in other modes.
     */
    public final Cloneable private_store;

    public ChildDataListener(Object owner, Cloneable store, Object data, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.private_store = store;
        this.private_data = data;
    }

    /**
     * Builds a mode 1 listener; the arrays must be the same ones passed to its mode 0 partner so
     * both see each other's values.
     */
    public ChildDataListener(ChildDetailsDataListener owner, long[] timestamps, boolean[] flags) {
        this.mode = 1;
        this.owner = owner;
        this.private_data = timestamps;
        this.private_store = flags;
    }

    @Override
    public final void onCancelled(DatabaseError error) {
        switch (this.mode) {
            // Cancellation is ignored for the status pair, so the status keeps its last values.
            case 0:
            case 1:
                return;
            default:
                Toast.makeText((ChildDetailsActivity) owner, "Failed to load reports", Toast.LENGTH_SHORT).show();
                return;
        }
    }

    @Override
    public final void onDataChange(DataSnapshot snapshot) {
        switch (this.mode) {
            case 0: {
                Boolean boolVal = snapshot.getValue(Boolean.class);
                boolean[] target = (boolean[]) private_store;
                // A missing node (null) is treated the same as false.
                boolean adminEnabled = boolVal != null && boolVal;
                target[0] = adminEnabled;
                ChildDetailsActivity.updateDeviceStatus(((ChildDetailsDataListener) owner).activity,
                        adminEnabled, ((long[]) private_data)[0]);
                return;
            }
            case 1: {
                Long longVal = snapshot.getValue(Long.class);
                long[] curTimestamp = (long[]) private_data;
                // A missing timestamp is stored and passed on as 0.
                long timestamp = longVal != null ? longVal : 0L;
                curTimestamp[0] = timestamp;
                ChildDetailsActivity.updateDeviceStatus(((ChildDetailsDataListener) owner).activity,
                        ((boolean[]) private_store)[0], timestamp);
                return;
            }
            default:
                // When nothing exists at the location, no fragment is shown and no message
                // appears.
                if (snapshot.exists()) {
                    String childId = ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getKey();
                    Bundle bundle = (Bundle) private_store;
                    bundle.putString("childId", childId);
                    Fragment fragment = (WellBeingReportsFragment) private_data;
                    // The caller's Bundle is changed in place and attached before the fragment is
                    // shown.
                    fragment.setArguments(bundle);
                    ChildDetailsActivity activity = (ChildDetailsActivity) owner;
                    activity.showFragment(fragment, "Digital Well-Being Reports");
                }
                return;
        }
    }
}
