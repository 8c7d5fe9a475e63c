package com.eltator.sase.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.net.Inet4Address;
import java.net.Inet6Address;

/**
 * Textual checks of IP address literals and HTTP hosts; no DNS lookup is made.
 */
public class IpAddressUtils {

    public static boolean isIpv4(String address) {
        return address != null && InetAddresses.isInetAddress(address)
                && InetAddresses.forString(address) instanceof Inet4Address;
    }

    public static boolean isIpv6(String address) {
        return address != null && InetAddresses.isInetAddress(address)
                && InetAddresses.forString(address) instanceof Inet6Address;
    }

    public static boolean isIpv4Address(String address) {
        return isIpv4(address);
    }

    public static boolean isIpv6Address(String address) {
        return isIpv6(address);
    }

    /**
     * True for an http(s) URL whose host is an IP literal or a valid domain name.
     */
    public static boolean isValidHttpHost(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (TextUtils.isEmpty(host) || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            return false;
        }
        return InetAddresses.isUriInetAddress(host) || InternetDomainName.isValid(host);
    }
}
