/*
 * Keeps MainForegroundService's in-memory app list in step with child changes under a Firebase
 * apps node. A changed row replaces the entry with the same package name, or is appended when none
 * matches. A removed row deletes entries with that package name, and both paths then call
 * refreshAppState. When a change lifts a block, an unblock broadcast goes to the app's own package
 * unless the daily limit is already used up. Additions and moves are ignored here.
 */
package com.jalrenix.app.services;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.jalrenix.app.ai.CollectionUtils;
import com.jalrenix.app.models.App;
import com.jalrenix.app.utils.ParentalControlUtils;

public final class AppsChildListener implements ChildEventListener {
    public final MainForegroundService service;

    public AppsChildListener(MainForegroundService mainForegroundService) {
        this.service = mainForegroundService;
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
        Log.e("MainServiceTAG", "apps ChildEventListener cancelled: " + databaseError.getMessage());
    }

    @Override
    public final void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
    }

    @Override
    public final void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
        App app = dataSnapshot.getValue(App.class);
        // Events that arrive before the service has an app list, or rows that do not parse to an
        // App, are dropped.
        if (app == null || this.service.apps == null) {
            return;
        }
        // A row without a package name cannot be matched to any entry, so it is skipped rather
        // than appended.
        if (!ParentalControlUtils.isNonEmpty(app.getPackageName())) {
            Log.w("MainServiceTAG", "apps ChildEventListener: R3V-D2 — changed row " + dataSnapshot.getKey() + " has no packageName (partial record) — skipped");
            return;
        }
        dataSnapshot.getKey();
        boolean limitReached = false;
        for (int i = 0; i < this.service.apps.size(); i++) {
            App existing = this.service.apps.get(i);
            if (existing != null && existing.getPackageName() != null && existing.getPackageName().equals(app.getPackageName())) {
                // The old blocked state is read before the entry is replaced, because the unblock
                // check below compares before and after.
                boolean isBlocked = existing.isBlocked();
                this.service.apps.set(i, app);
                app.getPackageName();
                app.isBlocked();
                app.getDailyLimitMinutes();
                this.service.refreshAppState();
                int dailyLimitMinutes = app.getDailyLimitMinutes();
                long longValue = this.service.appUsageSeconds.getOrDefault(app.getPackageName(), 0L);
                // Usage is compared against the limit times 60, so a 30-minute limit is reached at
                // a stored value of 1800; a limit of 0 or less never counts as reached.
                if (dailyLimitMinutes > 0 && longValue >= dailyLimitMinutes * 60L) {
                    limitReached = true;
                }
                // A block lifted while the daily limit is used up sends no unblock broadcast; only
                // a block lifted with limit left broadcasts.
                if (isBlocked && !app.isBlocked() && limitReached) {
                    app.getPackageName();
                } else if (isBlocked && !app.isBlocked()) {
                    app.getPackageName();
                    Intent intent = new Intent("com.jalrenix.UNBLOCK_APP");
                    intent.setPackage(this.service.getPackageName());
                    intent.putExtra("packageName", app.getPackageName());
                    this.service.sendBroadcast(intent);
                    // Pending fields are reset only when they refer to the app just unblocked.
                    if (app.getPackageName().equals(this.service.blockedPackage)) {
                        this.service.blockedPackage = "";
                        this.service.blockedSince = 0L;
                        this.service.blockReason = "";
                    }
                }
                return;
            }
        }
        // No entry has this package name, so the changed row is treated as a new app.
        this.service.apps.add(app);
        this.service.refreshAppState();
    }

    @Override
    public final void onChildRemoved(DataSnapshot dataSnapshot) {
        App app = dataSnapshot.getValue(App.class);
        if (app == null || this.service.apps == null) {
            return;
        }
        if (!ParentalControlUtils.isNonEmpty(app.getPackageName())) {
            Log.w("MainServiceTAG", "apps ChildEventListener: R3V-D2 — removed row " + dataSnapshot.getKey() + " has no packageName (partial record) — nothing to remove");
            return;
        }
        // Entries are matched by package name alone, through PackageNameMatcher, not by comparing
        // whole App objects.
        CollectionUtils.removeMatchingInList(this.service.apps, new PackageNameMatcher(app));
        this.service.refreshAppState();
    }

    @Override
    public final void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
    }
}
