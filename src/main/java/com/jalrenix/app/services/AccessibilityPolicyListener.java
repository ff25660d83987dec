/*
 * Policy listeners of the accessibility service, chosen by kind: 0 advancedSafety/youtubeRestrictedMode
 * (the YouTube app is swapped for the safe YouTube screen; the flag is cached as ytRestrictedCache
 * so it holds before the first snapshot), 1 customRules (the parent's blocked domains, checked
 * against the address bar of browsers).
 */
package com.jalrenix.app.services;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.LinkedHashSet;

public final class AccessibilityPolicyListener implements ValueEventListener {
    public final UninstallProtectionService service;
    public final int kind;

    public AccessibilityPolicyListener(UninstallProtectionService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void onDataChange(DataSnapshot snapshot) {
        if (kind == 0) {
            boolean restricted = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
            service.youtubeRestricted = restricted;
            service.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE).edit()
                    .putBoolean("ytRestrictedCache", restricted).apply();
            return;
        }
        LinkedHashSet<String> domains = new LinkedHashSet<>();
        for (DataSnapshot rule : snapshot.getChildren()) {
            String domain = PolicyValueListener.ruleDomain(rule);
            if (domain != null) {
                domains.add(domain);
            }
        }
        service.blockedDomains = domains;
    }

    @Override
    public final void onCancelled(DatabaseError error) {
        Log.w("UninstallProtection", "policy listener " + kind + " cancelled: " + error.getMessage());
    }
}
