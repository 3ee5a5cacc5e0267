/*
 * Gives a rough connectivity check from network interface flags alone, without contacting any
 * host.
 */
package com.jalvedex.songs.beehits;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class ConnectivityUtil {
    private ConnectivityUtil() {
    }

    /**
     * True when some network interface other than loopback is up.
     */
    static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface
                    : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The first interface that is up and not loopback ends the search; if there is
                // none besides loopback, the result is false.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return (true);
                }
            }
        } catch (SocketException e) {
            // no interfaces can be read: not connected
        }
        return (false);
    }
}
