package com.elvitec.remotetvs.util;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Tells whether a VPN is up: a VPN shows as a tun, ppp or ipsec network interface that is up.
 */
public class VpnDetector {

    public static boolean isVpnActive() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = networkInterface.getName();
                if (networkInterface.isUp() && (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("ipsec"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
