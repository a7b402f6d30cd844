/*
 * Looks for a network by scanning the device's interfaces for one that is up and is not loopback.
 * It does not check that any server can actually be reached.
 */
package com.garmetro.orgentunggal;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 *  Tells whether a network can be reached.
 */
public final class NetworkUtil
{
    private NetworkUtil()
    {
    }
    /**
     *  Returns true when a network interface other than loopback is up. Otherwise returns false.
     */
    public static boolean isAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces, which counts as
            // no network.
            while (interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        }
        catch (SocketException ex)
        {
            // The interfaces could not be read, so no network is assumed.
        }
        return false;
    }
}
