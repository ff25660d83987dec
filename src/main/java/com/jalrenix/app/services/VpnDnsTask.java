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
        ContentFilteringVpnService orchestrator = this.service;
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
        synchronized (orchestrator.additionalRouteIps) {
            orchestrator.additionalRouteIps.clear();
            orchestrator.additionalRouteIps.addAll(set);
        }
        int sizeAfter = set.size();
        // No reconnect without an interface or while block-all is on, so a refresh never swaps the
        // block-all tunnel for a filtering one.
        if (orchestrator.vpnInterface == null || orchestrator.blockingAll) return;
        orchestrator.reconnectVpn();
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ContentFilteringVpnService vpnService = this.service;

                HashSet<String> set = new HashSet<>();
                HashMap<String, String> map = new HashMap<>();
                for (String string : vpnService.blockedDomains) {
                    try {
                        for (InetAddress inetAddress : InetAddress.getAllByName(string)) {
                            String hostAddress = inetAddress.getHostAddress();
                            if (hostAddress != null && !hostAddress.isEmpty()) {
                                set.add(hostAddress);
                                // The map goes from address to domain; if two blocked domains
                                // share an address, the last one resolved wins.
                                map.put(hostAddress, string);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // The address set and the address-to-domain map are both replaced under the
                // extraRouteHosts lock, so a reader holding that lock sees them agree.
                synchronized (vpnService.extraRouteHosts) {
                    vpnService.extraRouteHosts.clear();
                    vpnService.extraRouteHosts.addAll(set);
                    vpnService.extraRouteDomains.clear();
                    vpnService.extraRouteDomains.putAll(map);
                }
                int sizeAfter = set.size();
                if (vpnService.vpnInterface == null || vpnService.blockingAll) break;
                vpnService.reconnectVpn();
                break;
            }
            case 1: {
                refreshResolvedAddresses();
                break;
            }
            case 2: {
                ContentFilteringVpnService vpnService = this.service;
                try {
                    // On failure latestPolicyValue keeps its earlier value, and the log says rewriting
                    // falls back to the Family DNS provider.
                    vpnService.latestPolicyValue = InetAddress.getByName("restrict.youtube.com").getHostAddress();
                } catch (Exception error) {
                    androidx.activity.result.LogAndTextHelpers.logStepFailure(error, new StringBuilder("Could not resolve restrict.youtube.com — DNS rewriting will fall back to Family DNS provider: "), "ContentFilteringVpn");
                }
                break;
            }
            case 3: {
                ContentFilteringVpnService vpnService = this.service;
                if (vpnService.blockingAll && vpnService.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE).getBoolean("internetPaused", false)) {
                    // Block-all is re-run with no delay only when both the flag and
                    // isBlockAllActive agree.
                    vpnService.blockAll(0L);
                }
                break;
            }
            case 4:
            default: {
                ContentFilteringVpnService vpnService = this.service;
                vpnService.backoffScheduled = false;
                vpnService.bindAnchorService();
                break;
            }
        }
    }
}
