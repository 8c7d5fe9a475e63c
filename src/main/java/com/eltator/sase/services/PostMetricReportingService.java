/*
 * Sends a metric report to the gateway as soon as the service is created, then keeps sending one
 * after each interval for as long as the connection flag in preferences is true and each post
 * succeeds. Each send reloads the current connection info through ConnectionDao, so the
 * enterprise, user, URL, token and interval are whatever is stored at that moment. Later sends are
 * queued as a runnable on a main-thread handler. A failed post or a false flag removes the queued
 * runnable and calls stopSelf, and onDestroy removes it again. The job callbacks only log and
 * return true.
 */
package com.eltator.sase.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.PreferenceStore;

import java.util.concurrent.TimeUnit;

import app.network.PostMetrics;

import app.connection.dao.ConnectionDao;

/**
 * Periodically sends device information to enterprise gateway potentially used for reporting/analytics.**/

public class PostMetricReportingService extends JobService {

    private static final String TAG = "PostMetricReportingService";
    /**
     * Posted runnables run on the main looper's thread, and keeping this one handler lets
     * stopPolling and onDestroy remove whatever tick is still queued.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    PreferenceStore prefs;
    /**
     * Replaced by the stored record on every send, so this empty instance is only what exists
     * before the first send.
     */
    ConnectionInfo connectionInfo = new ConnectionInfo();

    private String enterpriseName;
    private String username;

    /**
     * Metric report interval (Default 5 minutes)
     */
    long metricInterval = 5;

    private Runnable pollingRunnable;

    public PostMetricReportingService() {
        prefs = SaseApplication.getPreferenceStore();
        // One runnable instance is kept so that removeCallbacks can match the exact object that
        // was posted.
        pollingRunnable = () -> poll();
    }

    /**
     * Start background metric polling process
     */
    private void poll() {
        AppLogger.debug(TAG, "pollingRunnable : Called");
        // The flag is read fresh at each tick; a false or missing value ends the cycle instead of
        // sending.
        if (prefs.getBoolean("pref_on_connection", false)) {
            AppLogger.debug(TAG, "VPN is connected, call metric api");
            sendMetricReport();
        } else {
            AppLogger.debug(TAG, "pollingRunnable : VPN disconnected, remove existing handler");
            stopPolling();
        }
    }

    /**
     * Post metric report to gateway
     */
    private void sendMetricReport() {
        ConnectionDao connectionDao = new ConnectionDao(getBaseContext());
        // This key selects the current connection's record, whose fields feed the request below.
        connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");

        enterpriseName = connectionInfo.getEnterpriseName();
        username = connectionInfo.getUsername();
        // The delay after a successful post is this many minutes in milliseconds; for example, 5
        // becomes 5 × 60 = 300 s, or 300000 ms.
        metricInterval = connectionInfo.getMetricInterval();

        new PostMetrics().setListener(new PostMetrics.ResultListener() {
            @Override
            public void onResult(boolean isSuccess) {
                AppLogger.debugAtLevel3(TAG, "onResponse :isSuccess " + isSuccess);
                // The next report is queued only after this answer arrives and only while the flag
                // is still true, so posts never overlap. Any other outcome ends polling.
                if (isSuccess && prefs.getBoolean("pref_on_connection", false)) {
                    AppLogger.debug(TAG, "Connection is established");
                    handler.postDelayed(pollingRunnable, TimeUnit.MINUTES.toSeconds(metricInterval) * 1000);
                } else {
                    AppLogger.debugAtLevel3(TAG, "VPN not in connected State or API request is failed, Metrics polling get disconnected");
                    stopPolling();
                }
            }
        });
        PostMetrics.submitMetrics(enterpriseName, username, connectionInfo.getConnectUrl(),
                connectionInfo.isFqdn(), GeneralUtils.getSessionToken(connectionInfo));

    }

    /**
     * Removes any queued tick before the stop request, so a pending runnable does not fire after
     * it.
     */
    private void stopPolling() {
        if (handler != null) {
            handler.removeCallbacks(pollingRunnable);
        }
        stopSelf();
    }

    /**
     * The first report goes out at creation, independent of onStartJob; later reports come only
     * from the schedule set after a successful post.
     */
    @Override
    public void onCreate() {
        // Send Metric data at the beginning too
        sendMetricReport();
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
        handler.removeCallbacks(pollingRunnable);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug(TAG, "Service onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and sends a report again.
        return JobService.START_STICKY;
    }

}
