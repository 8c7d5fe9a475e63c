package com.eltator.sase.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Configuration;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.PreferenceStore;

import java.util.concurrent.TimeUnit;

import app.network.EipHandler;

import app.connection.dao.ConnectionDao;

/**
 * Periodically sends device compliance information to the enterprise gateway.**/

public class PostEIPService extends JobService {

    private static final String TAG = "PostEIPService";
    /**
     * Bound to the main looper, so poll() and every rescheduled post run on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    PreferenceStore prefs;
    ConnectionInfo connectionInfo = new ConnectionInfo();
    private String enterpriseName;
    private String username;

    /**
     * Default only until the first post replaces it with the interval from the saved connection
     * info.
     */
    long eipPostureInterval = 15; //minutes

    private Runnable pollingRunnable;

    public PostEIPService() {
        prefs = SaseApplication.getPreferenceStore();
        // The built configuration is not used
        new Configuration.Builder().setJobSchedulerJobIdRange(0, 1000);

        pollingRunnable = () -> poll();
    }

    /**
     * Start background EIP polling process.
     */
    private void poll() {
        AppLogger.debug(TAG, "pollingRunnable : Called");
        // Polling continues while either the connection flag is set or the last-read connection is
        // a trusted network. Only when both are absent is the pending poll removed and the service
        // stopped.
        if (!prefs.getBoolean("pref_on_connection", false) && (connectionInfo == null || !connectionInfo.isTrustedNetwork())) {
            AppLogger.debug(TAG, "pollingRunnable : VPN disconnected or not in Trusted network, remove existing handler");
            stopPolling();
        } else {
            AppLogger.debug(TAG, "VPN is connected || trusted network identified, call EIP posture");
            sendEipPosture();
        }
    }

    /**
     * Post EIP info to the gateway.
     */
    private void sendEipPosture() {
        ConnectionDao connectionDao = new ConnectionDao(getBaseContext());
        // Reloaded on every post, so the interval, identity and URL follow whatever was last
        // saved. This also replaces the field that poll() and the callbacks check.
        connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");

        enterpriseName = connectionInfo.getEnterpriseName();
        username = connectionInfo.getUsername();
        eipPostureInterval = connectionInfo.getEipPostureInterval();

        EipHandler eipHandler = new EipHandler(getBaseContext());
        eipHandler.setCallback(new EipHandler.EipCallback() {
            @Override
            public void onSuccess(boolean isSuccess) {
                AppLogger.debugAtLevel3(TAG, "onResponse :isSuccess " + isSuccess);
                if (isSuccess && (prefs.getBoolean("pref_on_connection", false) || connectionInfo.isTrustedNetwork())) {
                    prefs.put("pref_collect_eip_triggered", Boolean.FALSE);
                    AppLogger.debug(TAG, "Connection is established || Trusted network is identified");
                    // The interval is in minutes and converted to milliseconds, e.g. 15 → 900 s →
                    // 900000 ms. The next poll is scheduled only once a post has answered, so each
                    // cycle waits for the previous one to finish.
                    handler.postDelayed(pollingRunnable, TimeUnit.MINUTES.toSeconds(eipPostureInterval) * 1000);
                } else {
                    AppLogger.debug(TAG, "VPN is not connected or trusted network not identified. API request is failed, Disconnect EIP polling");
                    stopPolling();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                AppLogger.error(TAG, "EIPHandler Exception: " + t.getMessage());
                // A failed post stops the service only when the connection flag is off and the
                // network is untrusted. Otherwise the next post is scheduled as after a success.
                if (!prefs.getBoolean("pref_on_connection", false) && !connectionInfo.isTrustedNetwork()) {
                    AppLogger.debug(TAG, "VPN not in connected and Untrusted mode State or API request is failed, EIP polling get disconnected");
                    stopPolling();
                } else {
                    handler.postDelayed(pollingRunnable, TimeUnit.MINUTES.toSeconds(eipPostureInterval) * 1000);
                }
            }
        });

        eipHandler.postEipData(enterpriseName, username, connectionInfo.getConnectUrl(),
                connectionInfo.isFqdn(), GeneralUtils.getSessionToken(connectionInfo));

    }


    private void stopPolling() {
        if (handler != null) {
            // Removes a queued poll so it cannot post again after the service stops.
            handler.removeCallbacks(pollingRunnable);
        }
        stopSelf();
    }

    /**
     * The first post is sent at creation. Later posts come only from the handler schedule set
     * after a post that succeeded, or that failed while connected.
     */
    @Override
    public void onCreate() {
        // Send EIP data at the beginning too
        AppLogger.debug(TAG, "At initially, Post the EIP to the gateway");
        sendEipPosture();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        AppLogger.debug(TAG, "Service onStartJob");
        // Returning true tells JobScheduler the work continues after this call returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AppLogger.debug(TAG, "Service onStopJob");
        // Returning true asks JobScheduler to reschedule the job.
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
        return JobService.START_STICKY;
    }

}
