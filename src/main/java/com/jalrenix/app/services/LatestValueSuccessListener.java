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
    public final String value;
    public final int version;
    public final String key;

    public LatestValueSuccessListener(ContentFilteringVpnService orchestratorRef, boolean value, String key, int success, String usageKey) {
        this.service = orchestratorRef;
        this.primary = value;
        this.value = key;
        this.version = success;
        this.key = usageKey;
    }

    @Override
    public final void onSuccess(Object obj) {
        ContentFilteringVpnService orchestratorRef = this.service;
        boolean value = this.primary;
        String key = this.value;
        int success = this.version;
        String value2 = this.key;
        Void result = (Void) obj;
        if (value) {
            orchestratorRef.remoteUsageDate = key;
        } else {
            // Taking the maximum means a smaller count never lowers the stored one: with 40 stored
            // and 35 reported, it stays 40.
            orchestratorRef.lastFlushedUsageMinutes = Math.max(orchestratorRef.lastFlushedUsageMinutes, success);
        }
        ContentFilteringVpnService.flushedUsageEntries.remove(value2);
    }
}
