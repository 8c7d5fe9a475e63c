package com.eltator.sase.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.os.Process;

/**
 * Network type and traffic counters read from the system.
 */
public class NetworkUtils {

    /**
     * Type of the active network: 0 none, 1 WLAN (or any other non-cellular link, such as
     * Ethernet), 2 mobile data.
     */
    public static int getNetworkTypeId(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network network = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        if (caps == null) {
            return 0;
        }
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 2 : 1;
    }

    /**
     * Traffic of this app's own sockets, which carry the tunnel, as {txBytes, rxBytes, txPackets,
     * rxPackets}. Used on Android 10 and 11, where per-interface counters are not readable.
     */
    public static long[] getTrafficStats(Context context) {
        int uid = Process.myUid();
        return new long[]{TrafficStats.getUidTxBytes(uid), TrafficStats.getUidRxBytes(uid),
                TrafficStats.getUidTxPackets(uid), TrafficStats.getUidRxPackets(uid)};
    }
}
