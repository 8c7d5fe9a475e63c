/*
 * Sends a keep-alive through KeepAliveManager shortly after start and then every keep-alive
 * interval. This happens only for a stored current connection on a trusted network with a connect
 * URL. Every start command, including after sticky recreation, calls start, which cancels any
 * earlier timer before scheduling a new one. When a keep-alive reports the device is not fully
 * compliant and asks for a reconnect, the service opens MainActivity with the reconnect action,
 * then stops its timer and itself.
 */
package com.eltator.sase.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.eltator.sase.activities.MainActivity;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.utils.AppLogger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import app.network.KeepAliveManager;

import app.connection.dao.ConnectionDao;

/**
 * Sends keep-alives for the current trusted connection at the keepalive interval.
 */
public class KeepAliveService extends Service {

    public static final String FAILED_ACTION =
            KeepAliveService.class.getSimpleName() + "_FAILED";

    Timer timer;
    private boolean running = false;
    /**
     * Seconds; 60 until a tunnel response supplies a value, and kept across start calls when a
     * later response has none.
     */
    long keepAliveInterval = 60;
    KeepAliveManager keepAliveManager;

    private void requestKeepAlive(ConnectionInfo connectionInfo){
        // The listener is replaced on every tick before the keep-alive is sent, so callbacks reach
        // this service instance.
        keepAliveManager.setListener(new KeepAliveManager.KeepAliveListener() {
            @Override
            public void onStart() {
                AppLogger.debugAtLevel2("KeepAliveService","KeepAlive onStart");
            }

            @Override
            public void onStateChanged(boolean isFullComplaince, boolean isReconnect) {
                AppLogger.debugAtLevel2("KeepAliveService","KeepAlive onResponse: isConnected: "+isFullComplaince + " reconnect: "+isReconnect);
                // A non-compliant result alone does nothing; a reconnect is requested only when
                // the manager also flags isReconnect.
                if (!isFullComplaince && isReconnect) {

                    Intent i = new Intent(getBaseContext(), MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra(FAILED_ACTION, true);
                    i.setAction("com.verizon.trustedconnection.action.RECONNECT");
                    startActivity(i);
                    AppLogger.debugAtLevel2("KeepAliveService", "onResponse RECONNECT called");
                    // Stops the timer and the service after handing off to MainActivity.
                    stop();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                AppLogger.debugAtLevel2("KeepAliveService","KeepAlive onFailure");
            }

        });

        keepAliveManager.sendKeepAlive(connectionInfo);
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void start() {
        ConnectionDao connectionStore = new ConnectionDao(getBaseContext());
        ConnectionInfo connectionInfo = connectionStore.getConnectionInfo("pref_current_connection_info");
        AppLogger.debugAtLevel2("KeepAliveService", "start()");


            // Each early return leaves any existing timer untouched; only a trusted connection
            // with a connect URL reaches scheduling.
            if (connectionInfo == null || !connectionInfo.isTrustedNetwork()) {
                return;
            }

            if (TextUtils.isEmpty(connectionInfo.getConnectUrl())) {
                return;
            }

            if (connectionInfo.getTunnelResponse() != null && !TextUtils.isEmpty(connectionInfo.getTunnelResponse().getKeepaliveInterval())) {
                // The interval arrives as a string; a non-numeric value makes Long.parseLong throw
                // NumberFormatException. With "30", keep-alives go out every 30 s.
                keepAliveInterval = Long.parseLong(connectionInfo.getTunnelResponse().getKeepaliveInterval());
            }

            AppLogger.debug("KeepAliveService","Connection info keepalive Start time : "+connectionInfo.getKeepAliveStartTime());

            long current_time = System.currentTimeMillis();
            long diffInMilliseconds = current_time - connectionInfo.getKeepAliveStartTime();

            long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diffInMilliseconds);
            AppLogger.debug("KeepAliveService","Difference - "+diffInSeconds + " | Keepalive interval from payload - "+keepAliveInterval);

            // Cancelling before rescheduling keeps repeated start calls from leaving two timers
            // sending in parallel.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // First keep-alive after 100 ms, then one per interval; running turns true on the
            // first tick, which stop depends on.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    setRunning(true);
                    AppLogger.debugAtLevel2("KeepAliveService", "Set running to true");

                    requestKeepAlive(connectionInfo);
                }
            }, 100, 1000 * keepAliveInterval);

    }

    public void stop() {
        AppLogger.debugAtLevel2("KeepAliveService", "stop called isRunning: " + isRunning());
        // Before the first tick running is false and this does nothing, also when called from
        // onDestroy.
        if (isRunning() && timer != null) {
            setRunning(false);
            AppLogger.debugAtLevel2("KeepAliveService", "Set running to false");
            timer.cancel();
            AppLogger.debugAtLevel2("KeepAliveService", "cancel called");
            stopSelf();
        }
    }



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        keepAliveManager = new KeepAliveManager();
    }

    @Override
    public void onDestroy() {
        AppLogger.debug("KeepAliveService","Service onDestroy");
        if (isRunning()) {
            stop();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug("KeepAliveService","Service onStartCommand");
        // The restart action cancels a running timer up front; start is called for every command,
        // with or without it, and cancels any timer again itself.
        if (intent != null && "KEEPALIVE_RESTART_ACTION".equals(intent.getAction())) {
            AppLogger.debugAtLevel2("KeepAliveService", "Action: " + intent.getAction());
            if (timer != null && isRunning()) {
                setRunning(false);
                timer.cancel();
            }
        }
            start();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppLogger.debug("KeepAliveService","Service onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }
}
