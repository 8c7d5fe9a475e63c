package org.strongswan.android.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Address helpers.
 */
public class Utils {

    /**
     * Parses a numeric IPv4 or IPv6 address without any name lookup.
     *
     * @throws UnknownHostException if the string is not a numeric address
     */
    public static InetAddress parseInetAddress(String address) throws UnknownHostException {
        if (address == null || !(address.matches("[0-9.]+") || address.contains(":"))) {
            throw new UnknownHostException("not a numeric address: " + address);
        }
        return InetAddress.getByName(address);
    }
}
