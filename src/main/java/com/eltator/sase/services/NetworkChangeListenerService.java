/*
 * Registers a NetworkChangeReceiver for connectivity-change broadcasts while the service runs and
 * unregisters it on destroy; apps targeting newer Android releases get this broadcast only through
 * runtime registration.
 */
package com.eltator.sase.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.eltator.sase.utils.AppLogger;

import receivers.NetworkChangeReceiver;

public class NetworkChangeListenerService extends Service {

    /**
     * One receiver instance per service, so onDestroy unregisters the same object that
     * onStartCommand registered.
     */
    private final NetworkChangeReceiver connectivityReceiver = new NetworkChangeReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        AppLogger.debug("NetworkChangeListenerService","Service onDestroy");
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug("NetworkChangeListenerService","Service onStartCommand");
        // Registration happens on each start command rather than once in onCreate, so every
        // further start call repeats the register call with the same receiver.
        IntentFilter filter2 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter2);
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppLogger.debug("NetworkChangeListenerService","Service onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }
}
