/*
 * Failure of a YouTube usage write: the "date#minutes" key is taken back out of the written set,
 * so the next flush tries the same value again.
 */
package com.jalrenix.app.services;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public final class YoutubeUsageFailureListener implements OnFailureListener {
    public final String entryKey;
    public final int minutes;

    public YoutubeUsageFailureListener(String entryKey, int minutes) {
        this.entryKey = entryKey;
        this.minutes = minutes;
    }

    @Override
    public final void onFailure(Exception e) {
        ContentFilteringVpnService.flushedUsageEntries.remove(entryKey);
        Log.w("ContentFilteringVpn", "youtubeUsage write of " + minutes + " min failed, will retry: " + e.getMessage());
    }
}
