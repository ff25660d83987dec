/*
 * "Open Settings" button of the keep-running help dialogs. Mode 0 (background pop-ups could not be
 * opened directly) opens this app's system details page; mode 1 opens the manufacturer's autostart
 * screen, falling back to the battery-optimization settings and then to the details page.
 */
package com.jalrenix.app.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final int mode;

    public DialogClickListener(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mode == 1 && AutostartHelper.openAutostartSettings(context)) {
            return;
        }
        if (mode == 1) {
            try {
                Intent battery = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                battery.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(battery);
                return;
            } catch (Throwable ignored) {}
        }
        try {
            Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.parse("package:" + context.getPackageName()));
            details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(details);
        } catch (Throwable t) {
            Log.w("KeepRunning", "settings not opened: " + t.getMessage());
        }
    }
}
