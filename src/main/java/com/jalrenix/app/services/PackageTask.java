/*
 * Icon backfill for one app-install request: on a worker thread it reads the installed app's icon,
 * uploads it through AppIconStore, and writes the download URL into the request's iconUrl so the
 * parent sees the icon next to the request.
 */
package com.jalrenix.app.services;

import android.util.Log;

import com.jalrenix.app.utils.AppIconStore;
import com.jalrenix.app.utils.IconCallback;

public final class PackageTask implements Runnable, IconCallback {
    public final MainForegroundService service;
    public final String packageName;
    /** Key of the row under appInstallRequests. */
    public final String requestKey;
    public final int kind;

    public PackageTask(MainForegroundService service, String packageName, String requestKey, int kind) {
        this.service = service;
        this.packageName = packageName;
        this.requestKey = requestKey;
        this.kind = kind;
    }

    @Override
    public final void run() {
        byte[] icon = AppIconStore.getAppIconBytes(service, packageName);
        if (icon == null) {
            Log.w(MainForegroundService.TAG, "icon backfill: no icon for " + packageName);
            return;
        }
        AppIconStore.requestIcon(service.childId, packageName, icon, this);
    }

    @Override
    public final void onIconLoaded(String packageName, String downloadUrl) {
        String childId = service.childId;
        if (childId == null || requestKey == null || downloadUrl == null) {
            return;
        }
        service.database.child("childs").child(childId).child("appInstallRequests").child(requestKey)
                .child("iconUrl").setValue(downloadUrl);
    }
}
