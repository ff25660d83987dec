/*
 * Reads the end of the parent's focus hold (focusHoldUntil, wall-clock ms) and times the hold: at
 * the end the hold is lifted and the focus state evaluated again. A missing or past end leaves the
 * hold open until the parent switches it off.
 */
package com.jalrenix.app.services;

import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public final class FocusHoldListener implements ValueEventListener, Runnable {
    public final MainForegroundService service;

    public FocusHoldListener(MainForegroundService service) {
        this.service = service;
    }

    @Override
    public final void onDataChange(DataSnapshot snapshot) {
        Long until = null;
        try {
            until = snapshot.getValue(Long.class);
        } catch (Exception ignored) {
        }
        long now = System.currentTimeMillis();
        service.focusHoldUntil = until != null && until > now ? until : 0L;
        service.holdHandler.removeCallbacksAndMessages(service.ringToken);
        if (service.focusHoldUntil > 0L) {
            service.holdHandler.postAtTime(this, service.ringToken,
                    SystemClock.uptimeMillis() + (service.focusHoldUntil - now));
        }
        service.refreshPolicyState();
    }

    @Override
    public final void onCancelled(DatabaseError error) {
        Log.w(MainForegroundService.TAG, "focusHoldUntil read cancelled: " + error.getMessage());
    }

    /** The hold's end time has come. */
    @Override
    public final void run() {
        service.focusHoldActive = false;
        service.focusHoldUntil = 0L;
        Log.w(MainForegroundService.TAG, "focus hold ended");
        service.refreshPolicyState();
    }
}
