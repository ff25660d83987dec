/*
 * The main service's runtime receivers, chosen by kind: 0 the "Stop Ring" action of the remote-ring
 * notification (silences the phone and sets remoteRing back to false), 1 package changes (a newly
 * installed app raises an install request, and any change refreshes the uploaded apps list).
 */
package com.jalrenix.app.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class MainServiceReceiver extends BroadcastReceiver {
    public final MainForegroundService service;
    public final int kind;

    public MainServiceReceiver(MainForegroundService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                MainForegroundService.stopRinging(service);
                if (service.childId != null) {
                    service.database.child("childs").child(service.childId).child("remoteRing").setValue(false);
                }
                break;
            case 1:
            default: {
                Uri data = intent.getData();
                String pkg = data != null ? data.getSchemeSpecificPart() : null;
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && !replacing) {
                    service.raiseInstallRequest(pkg);
                }
                service.uploadApps();
                break;
            }
        }
    }
}
