/*
 * Starts a TunnelMonitor for the stored current connection when the service is created and stops
 * it when the service is destroyed; the job callbacks only log and return true.
 */
package com.eltator.sase.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.TunnelMonitor;

import app.connection.dao.ConnectionDao;

public class TunnelMonitorService extends JobService {
    private static final String TAG = "TunnelMonitorService";

    ConnectionInfo connectionInfo = new ConnectionInfo();
    TunnelMonitor tunnelMonitor;

    @Override
    public void onCreate() {
        ConnectionDao connectionDao = new ConnectionDao(getBaseContext());
        connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");
        // The monitor is built from the base context and this connection info and kept in a field
        // so onDestroy can stop it.
        tunnelMonitor = TunnelMonitor.initialize(getBaseContext(), connectionInfo);
        tunnelMonitor.startTunnelMonitor();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        AppLogger.debug(TAG, "Service onStartJob");
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AppLogger.debug(TAG, "Service onStopJob");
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
        // The monitor is assigned only in onCreate; this check skips the stop when it was never
        // set.
        if (tunnelMonitor != null) {
            tunnelMonitor.stopTunnelMonitor();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug(TAG, "Service onStartCommand");
        // A service recreated under START_STICKY runs onCreate again and so starts a fresh
        // monitor.
        return JobService.START_STICKY;
    }

}
