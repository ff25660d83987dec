/*
 * The :vpn process's binding to KeepAliveAnchorService in the main process. While bound, each
 * process keeps the other alive; a lost or refused binding clears the service's connection and
 * asks for a re-bind with back-off, and a made connection resets the back-off.
 */
package com.jalrenix.app.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public final class IFamilyGuardAnchor implements ServiceConnection {
    public final ContentFilteringVpnService service;

    public IFamilyGuardAnchor(ContentFilteringVpnService service) {
        this.service = service;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        service.backoffDelayMs = 0L;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        rebind("disconnected");
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        rebind("binding died");
    }

    @Override
    public final void onNullBinding(ComponentName name) {
        rebind("null binding");
    }

    private void rebind(String why) {
        Log.w("ContentFilteringVpn", "main-process anchor " + why + " \u2014 re-binding with back-off");
        if (service.anchorConnection == this) {
            service.anchorConnection = null;
            try {
                service.unbindService(this);
            } catch (Throwable ignored) {
            }
        }
        service.scheduleAnchorRebind();
    }
}
