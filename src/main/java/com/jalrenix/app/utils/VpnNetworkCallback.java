/*
 * Runs ForeignVpnGuard.checkForeignVpns again each time a network it watches appears or is lost,
 * passing the event as the reason.
 */
package com.jalrenix.app.utils;

import android.net.ConnectivityManager;
import android.net.Network;

public final class VpnNetworkCallback extends ConnectivityManager.NetworkCallback {
    @Override
    public final void onAvailable(Network network) {
        ForeignVpnGuard.checkForeignVpns("vpn network available");
    }

    @Override
    public final void onLost(Network network) {
        ForeignVpnGuard.checkForeignVpns("vpn network lost");
    }
}
