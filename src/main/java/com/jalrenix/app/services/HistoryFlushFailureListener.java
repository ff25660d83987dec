/*
 * Failure of a browsing-history flush: the rows that were in the failed write (kind 0 aggregated,
 * 1 one row per event) go back into the service's buffer for the next flush.
 */
package com.jalrenix.app.services;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.ArrayList;
import java.util.Map;

public final class HistoryFlushFailureListener implements OnFailureListener {
    public final ContentFilteringVpnService service;
    public final ArrayList<Map<String, Object>> rows;
    public final int kind;

    public HistoryFlushFailureListener(ContentFilteringVpnService service, ArrayList<Map<String, Object>> rows, int kind) {
        this.service = service;
        this.rows = rows;
        this.kind = kind;
    }

    @Override
    public final void onFailure(Exception e) {
        service.retainFailedHistory(rows, e);
    }
}
