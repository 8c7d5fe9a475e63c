/*
 * Keeps a RestrictionsReceiver registered for application-restriction changes for as long as the
 * service lives: registered in onCreate and unregistered in onDestroy. Android delivers this
 * broadcast only to receivers registered at runtime, which is why a running service holds it.
 */
package com.eltator.sase.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.eltator.sase.utils.AppLogger;

import receivers.RestrictionsReceiver;

public class MdmRestrictionService extends Service {
    RestrictionsReceiver restrictionReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        restrictionReceiver = new RestrictionsReceiver();
        registerReceiver(restrictionReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        AppLogger.debug("MdmRestrictionService","Service onDestroy");
        // Skips unregistering when no receiver was created.
        if (restrictionReceiver != null) {
            unregisterReceiver(restrictionReceiver);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug("MdmRestrictionService","Service onStartCommand");
        return START_STICKY;
    }
}
