/*
 * Opens a WebSocket connection for the stored current connection when the service is created and
 * disconnects it on destroy. Errors reported by the helper go to a listener that drops them. A
 * stop is requested by setting a one-shot flag, which the next onStopJob or onDestroy clears
 * before calling stopSelf.
 */
package com.eltator.sase.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.utils.AppLogger;

import app.network.WebSocketClientHelper;

import app.connection.dao.ConnectionDao;

public class WssNotificationService extends JobService {

    private static final String TAG = "WssNotificationService";

    ConnectionInfo connectionInfo = new ConnectionInfo();
    WebSocketClientHelper webSocket;
    /**
     * One-shot flag: stopIfRequested clears it before stopSelf, so a second check does not stop
     * the service again.
     */
    private boolean stopRequested = false;

    public WssNotificationService() {
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    /**
     * The webSocket field must already exist; onCreate creates it just before calling this.
     */
    public void connect(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
        AppLogger.debug(TAG, "Job Service started");
        webSocket.setErrorListener(new WebSocketClientHelper.ErrorListener() {
            @Override
            public void onFailure(Throwable throwable) {
                // Errors are ignored
            }
        });
        webSocket.connect(connectionInfo);
    }

    public void stopIfRequested() {
        if (stopRequested) {
            setStopRequested(false);
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        AppLogger.debug(TAG, "Service onCreate");
        ConnectionDao connectionDao = new ConnectionDao(getBaseContext());
        // This local variable shadows the field; connect copies it into the field.
        ConnectionInfo connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");
        webSocket = new WebSocketClientHelper();
        connect(connectionInfo);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        AppLogger.debug(TAG, "Service onStartJob");
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AppLogger.debug(TAG, "Service onStopJob");
        stopIfRequested();
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppLogger.debug(TAG, "Service onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        AppLogger.debug(TAG, "Service onDestroy");
        // Assumes onCreate ran, since that is the only place webSocket is assigned.
        webSocket.disconnect();
        stopIfRequested();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug(TAG, "Service onStartCommand");
        if (webSocket != null) {
            // Only logs the helper's connecting state; the command starts nothing new.
            AppLogger.debug(TAG, "Websocket Running Status: " + webSocket.isConnecting());
        }
        return JobService.START_STICKY;
    }
}
