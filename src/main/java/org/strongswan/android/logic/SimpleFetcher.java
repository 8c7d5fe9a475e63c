package org.strongswan.android.logic;

/**
 * Gate for the tunnel engine's certificate fetches (CRL/OCSP): SslVpnService enables it while a
 * connection runs and disables it while tearing one down, so no fetch outlives its session.
 */
public class SimpleFetcher {

    private static volatile boolean sEnabled;

    public static void enable() {
        sEnabled = true;
    }

    public static void disable() {
        sEnabled = false;
    }
}
