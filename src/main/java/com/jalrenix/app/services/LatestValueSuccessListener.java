/*
 * Runs after a usage write succeeds. A primary (new-day zero row) write stores its date as the
 * remote usage date; any other write raises the last flushed minutes. Either way, the usage key is
 * then removed from flushedUsageEntries.
 */
package com.jalrenix.app.services;

import com.google.android.gms.tasks.OnSuccessListener;

public final class LatestValueSuccessListener implements OnSuccessListener {
    public final ContentFilteringVpnService service;
    public final boolean primary;
    public final String usageDate;
    public final int minutes;
    public final String usageKey;

    public LatestValueSuccessListener(ContentFilteringVpnService service, boolean primary, String usageDate, int minutes, String usageKey) {
        this.service = service;
        this.primary = primary;
        this.usageDate = usageDate;
        this.minutes = minutes;
        this.usageKey = usageKey;
    }

    @Override
    public final void onSuccess(Object result) {
        if (primary) {
            service.remoteUsageDate = usageDate;
        } else {
            // Taking the maximum means a smaller count never lowers the stored one: with 40 stored
            // and 35 reported, it stays 40.
            service.lastFlushedUsageMinutes = Math.max(service.lastFlushedUsageMinutes, minutes);
        }
        ContentFilteringVpnService.flushedUsageEntries.remove(usageKey);
    }
}
