/*
 * Runs DNS lookups and VPN upkeep for ContentFilteringVpnService, chosen by mode. Modes 0 and 1
 * resolve the blocked domains and the DoH hosts to IP addresses, then swap the results into the
 * service's shared collections under a lock. They reconnect only when a normal filtering tunnel is
 * up. Mode 2 resolves restrict.youtube.com. Mode 3 re-runs block-all while it is still active. Any
 * other mode clears the backoff flag and binds the anchor service.
 */
package com.jalrenix.app.services;

import android.content.Context;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;

public final class VpnDnsTask implements Runnable {
    public final int mode;
    public final ContentFilteringVpnService service;

    public VpnDnsTask(ContentFilteringVpnService vpnService, int mode) {
        this.mode = mode;
        this.service = vpnService;
    }

    private void refreshResolvedAddresses() {
        HashSet<String> set = new HashSet();
        // Lookups run before the lock is taken, so the shared set is locked only for the quick
        // swap; a host that fails to resolve is skipped, and if every lookup fails the set is
        // emptied.
        for (String host : ContentFilteringVpnService.DEFAULT_DOH_DOMAINS) {
            try {
                for (InetAddress inetAddress : InetAddress.getAllByName(host)) {
                    String hostAddress = inetAddress.getHostAddress();
                    if (hostAddress != null && !hostAddress.isEmpty()) set.add(hostAddress);
                }
            } catch (Exception ignored) {
            }
        }
        synchronized (service.additionalRouteIps) {
            service.additionalRouteIps.clear();
            service.additionalRouteIps.addAll(set);
        }
        // No reconnect without an interface or while block-all is on, so a refresh never swaps the
        // block-all tunnel for a filtering one.
        if (service.vpnInterface == null || service.blockingAll) return;
        service.reconnectVpn();
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                HashSet<String> set = new HashSet<>();
                HashMap<String, String> map = new HashMap<>();
                for (String domain : service.blockedDomains) {
                    try {
                        for (InetAddress inetAddress : InetAddress.getAllByName(domain)) {
                            String hostAddress = inetAddress.getHostAddress();
                            if (hostAddress != null && !hostAddress.isEmpty()) {
                                set.add(hostAddress);
                                // The map goes from address to domain; if two blocked domains
                                // share an address, the last one resolved wins.
                                map.put(hostAddress, domain);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // The address set and the address-to-domain map are both replaced under the
                // extraRouteHosts lock, so a reader holding that lock sees them agree.
                synchronized (service.extraRouteHosts) {
                    service.extraRouteHosts.clear();
                    service.extraRouteHosts.addAll(set);
                    service.extraRouteDomains.clear();
                    service.extraRouteDomains.putAll(map);
                }
                if (service.vpnInterface == null || service.blockingAll) break;
                service.reconnectVpn();
                break;
            }
            case 1: {
                refreshResolvedAddresses();
                break;
            }
            case 2: {
                try {
                    // On failure latestPolicyValue keeps its earlier value, and the log says rewriting
                    // falls back to the Family DNS provider.
                    service.latestPolicyValue = InetAddress.getByName("restrict.youtube.com").getHostAddress();
                } catch (Exception error) {
                    androidx.activity.result.LogAndTextHelpers.logStepFailure(error, new StringBuilder("Could not resolve restrict.youtube.com — DNS rewriting will fall back to Family DNS provider: "), "ContentFilteringVpn");
                }
                break;
            }
            case 3: {
                if (service.blockingAll && service.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE).getBoolean("internetPaused", false)) {
                    // Block-all is re-run with no delay only when both the flag and
                    // isBlockAllActive agree.
                    service.blockAll(0L);
                }
                break;
            }
            case 4:
            default: {
                service.backoffScheduled = false;
                service.bindAnchorService();
                break;
            }
        }
    }
}
