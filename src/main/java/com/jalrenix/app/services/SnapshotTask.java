/*
 * The automatic end of a remote ring: 30 s after the ring started it silences the phone and sets
 * the remoteRing node back to false, so the parent's switch shows the ring as over.
 */
package com.jalrenix.app.services;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;

public final class SnapshotTask implements Runnable {
    public final int kind;
    /** The remoteRing SettingsSyncListener that started the ring. */
    public final Object listener;
    /** The remoteRing snapshot that started the ring. */
    public final Object snapshot;

    public SnapshotTask(int kind, Object listener, Object snapshot) {
        this.kind = kind;
        this.listener = listener;
        this.snapshot = snapshot;
    }

    @Override
    public final void run() {
        SettingsSyncListener ringListener = (SettingsSyncListener) listener;
        MainForegroundService.stopRinging(ringListener.service);
        try {
            ((DataSnapshot) snapshot).getRef().setValue(false);
        } catch (Throwable t) {
            Log.w(MainForegroundService.TAG, "remoteRing reset failed: " + t.getMessage());
        }
    }
}
