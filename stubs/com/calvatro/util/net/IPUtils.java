/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class IPUtils {

    private IPUtils() {
    }

    /**
     * The first IPv4 address of an interface that is up and not the loopback, else null.
     */
    public static String getAnyLocalIP() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // no interface can be read: no address
        }
        return null;
    }
}
