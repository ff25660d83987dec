/*
 * Returns the same Binder to every client, so any component bound to it keeps this service, and
 * with it its process, alive for as long as the binding lasts.
 */
package com.jalrenix.app.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Minimal service that hands out a plain binder so other components can
 * stay bound to it.
 */
public class VpnProcessAnchorService extends Service {

    public final Binder anchorBinder = new Binder();

            @Override
            public IBinder onBind(Intent intent) {
                return anchorBinder;
            }
}
