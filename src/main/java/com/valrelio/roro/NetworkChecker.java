/*
 * Checks local interfaces only and opens no connection, so an interface that is up without
 * internet access still counts.
 */
package com.valrelio.roro;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network can be reached: some interface other than loopback is up.
 */
public class NetworkChecker {

    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration, which getNetworkInterfaces can return when no interface exists,
            // and a SocketException both give false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // no interface can be read, so none is available
        }
        return false;
    }
}
