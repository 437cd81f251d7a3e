/*
 * Static gate for downloads that combines the cache setting with a scan of the device's network
 * interfaces.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class ConnectivityHelper {
    private ConnectivityHelper() {}

    /**
     * Downloads are allowed by the cache settings and a network interface other than loopback is
     * up.
     */
    static boolean canDownload() {
        if (!CacheSettings.isEnabled()) {
            return false;
        }
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interface is found, so the loop checks
            // for it.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure while listing interfaces is logged, and the check falls through to false.
            e.printStackTrace();
        }
        return false;
    }
}
