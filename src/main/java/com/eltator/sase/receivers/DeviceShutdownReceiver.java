/*
 * On device shutdown, sets pref_reconnect_on when a connection is up and always-on is off.
 * Always-on sessions are left to BootCompletedReceiver, which opens MainActivity with the
 * start-profile action on boot.
 */
package com.eltator.sase.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.utils.AppLogger;

public class DeviceShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SHUTDOWN.equals(action)) {
            AppLogger.debug("DeviceShutdownReceiver","Action Shutdown");
            boolean isConnected = SaseApplication.getPreferenceStore().getBoolean("pref_on_connection", false);
            boolean isAlwaysOn = SaseApplication.getPreferenceStore().getBoolean("pref_always_on", false);
            // The flag is only set to true here; this receiver never clears it.
            if (isConnected && !isAlwaysOn) {
                AppLogger.debug("DeviceShutdownReceiver","Reconnect Flag Set");
                SaseApplication.getPreferenceStore().put("pref_reconnect_on", Boolean.TRUE);
            }
        }
    }
}
