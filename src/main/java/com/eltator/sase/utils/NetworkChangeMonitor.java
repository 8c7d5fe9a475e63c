/*
 * Create the monitor with a context, then call registerCallback. Each call registers a separate
 * callback, so calling it twice doubles every event. Each gain or loss is logged, then handled by
 * a new NetworkChangeReceiver given a CONNECTIVITY_ACTION intent, so the receiver runs the same
 * path as for the broadcast.
 */
package com.eltator.sase.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

import receivers.NetworkChangeReceiver;

/**
 * Watches the default network through a ConnectivityManager callback and hands each gain or loss
 * to NetworkChangeReceiver, as a connectivity broadcast would.
 */
public class NetworkChangeMonitor {
    private final Context context;

    public NetworkChangeMonitor(Context context) {
        this.context = context;
    }

    public void registerCallback() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Without the service the monitor only logs. No callback is registered, and no events ever
        // arrive.
        if (cm == null) {
            AppLogger.error("NetworkChangeMonitor", "No ConnectivityManager");
            return;
        }
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                notifyChange("available");
            }

            @Override
            public void onLost(Network network) {
                notifyChange("lost");
            }
        });
    }

    private void notifyChange(String what) {
        AppLogger.debug("NetworkChangeMonitor", "Default network " + what);
        // The intent carries only the action and no extras, so the receiver must read the network
        // state itself.
        new NetworkChangeReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
