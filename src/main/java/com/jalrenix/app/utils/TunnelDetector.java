/*
 * Scans all network interfaces for one whose whole name matches tun followed by digits, that is
 * up, and that has at least one address. It returns UP if one qualifies, DOWN if none does, and
 * UNKNOWN when the interface list is null or listing it throws. isTunnelDown is true only for
 * DOWN, so UNKNOWN never counts as down.
 */
package com.jalrenix.app.utils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

/** Reports whether a VPN tun interface is up, down, or cannot be determined. */
public abstract class TunnelDetector {
    public static boolean isTunnelDown() {
        return detectTunnel() == NetworkState.DOWN;
    }

    /**
     * The whole name must match, so "tun0" and "tun12" qualify, while "tun" and "tunl0" do not.
     */
    public static final Pattern tunnelPattern = Pattern.compile("tun\\d+");

    public static NetworkState detectTunnel() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces == null) {
                return NetworkState.UNKNOWN;
            }
            List<NetworkInterface> interfaces = Collections.list(networkInterfaces);
            // The labeled loop runs once: breaking out of it returns UP, and finishing the for
            // loop returns DOWN.
            loop0: while (true) {
                for (NetworkInterface networkInterface : interfaces) {
                    boolean upTunnel = false;
                    try {
                        String name = networkInterface.getName();
                        if (name != null) {
                            if (tunnelPattern.matcher(name).matches() && networkInterface.isUp()) {
                                // An up tunnel interface without any address still counts as no
                                // tunnel.
                                upTunnel = networkInterface.getInetAddresses().hasMoreElements();
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    if (upTunnel) {
                        break loop0;
                    }
                }
                return NetworkState.DOWN;
            }
            return NetworkState.UP;
        } catch (Throwable ignored) {
            return NetworkState.UNKNOWN;
        }
    }

    /** True when the interface list can be read, so detectTunnel gives a real UP or DOWN. */
    public static boolean canDetect() {
        return detectTunnel() != NetworkState.UNKNOWN;
    }
}
