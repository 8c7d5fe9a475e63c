/*
 * Waits out the fail-mode override interval from enterprise policy, then switches a fail-open
 * enterprise to fail-close. If no connection is up and the connection's fail mode is now close, it
 * opens MainActivity with the restricted action. onCreate loads the stored current connection and
 * its enterprise, and starts the timer only when the policy gives a non-zero override interval.
 * The interval is shortened by the time since the stored restrict-mode start, so a recreated
 * sticky service resumes the remaining wait. The first tick only counts, and the second runs
 * enforceRestrictedMode, which ends with stopTimer stopping the service.
 */
package com.eltator.sase.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.activities.MainActivity;
import com.eltator.sase.enums.FailMode;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.PreferenceStore;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;

public class FailOverrideHandlerService extends Service {

    public static final String OPEN_ACTION =
            FailOverrideHandlerService.class.getSimpleName() + "_OPEN";

    public static final String CLOSE_ACTION =
            FailOverrideHandlerService.class.getSimpleName() + "_CLOSE";

    Timer timer;
    /**
     * Ticks seen so far; the second tick (overrideCount 1) enforces restricted mode.
     */
    private int overrideCount = 0;
    /**
     * Set true on the first tick; stopTimer acts only once it is true.
     */
    private boolean running = false;
    private long overrideInterval = 10;
    ConnectionInfo connectionInfo;
    Enterprise enterprise;
    EnterpriseDao enterpriseStore;
    ConnectionDao connectionStore;
    PreferenceStore prefs = SaseApplication.getPreferenceStore();

    private void enforceRestrictedMode() {
        AppLogger.debug("FailOverrideHandlerService", "Update fail close to value");

        // Only an enterprise whose stored fail mode is open, compared case-insensitively, is
        // switched to close; a closed or missing mode is left as is.
        if (enterprise != null && enterprise.getApplicationControl() != null
                && enterprise.getApplicationControl().getAlwaysConnected() != null
                && enterprise.getApplicationControl().getAlwaysConnected().getFailMode() != null
                && enterprise.getApplicationControl().getAlwaysConnected().getFailMode().equalsIgnoreCase(FailMode.Open.toString())) {
            enterpriseStore.setFailMode(enterprise, FailMode.Close);
        }

        // Reloaded at expiry rather than reusing the copy from onCreate, so the check below reads
        // the connection as stored now.
        ConnectionDao connectionStore = new ConnectionDao(getBaseContext());
        connectionInfo = connectionStore.getConnectionInfo("pref_current_connection_info");

        boolean isConnected = prefs.getBoolean("pref_on_connection", false);
        if (!isConnected && enterpriseStore.isFailModeClose(connectionInfo)) {
            AppLogger.debug("FailOverrideHandlerService", "Activate restricted Mode");
            Intent mainIntent = new Intent(getBaseContext(), MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            mainIntent.putExtra(CLOSE_ACTION, true);
            mainIntent.setAction("com.verizon.trustedconnection.action.RESTRICTED");
            startActivity(mainIntent);
        }
        // Runs whether or not the activity was started, cancelling the timer and stopping the
        // service.
        stopTimer();
    }

    private void startRestrictTimer() {
        AppLogger.debug("FailOverrideHandlerService","Connection info Restrict Mode Start time : "+connectionInfo.getRestrictModeStartTime());

        long current_time = System.currentTimeMillis();
        long diffInMilliseconds = current_time - connectionInfo.getRestrictModeStartTime();

        long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diffInMilliseconds);
        AppLogger.debug("FailOverrideHandlerService","Difference - "+diffInSeconds + " | Restrict Mode interval from payload - "+overrideInterval);
        // A gap inside [0, interval) shortens the wait, anything else keeps the full interval;
        // with a 60 s policy and a start 45 s ago, enforcement comes at about 15.1 s (100 ms first
        // tick plus one 15 s period).
        if (diffInSeconds >= 0 && diffInSeconds < overrideInterval) {
            overrideInterval = overrideInterval - diffInSeconds;
            AppLogger.debug("FailOverrideHandlerService","Updated override interval - "+overrideInterval);
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                setRunning(true);
                if (overrideCount == 1) {
                    enforceRestrictedMode();
                }
                overrideCount++;
            }
        }, 100, 1000 * overrideInterval);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void stopTimer() {
        AppLogger.debug("FailOverrideHandlerService","Stop Restricted Mode timer");
        // Unlike DisconnectHandlerService, stopping the timer here also stops the service.
        if (running && timer != null) {
            setRunning(false);
            timer.cancel();
            overrideCount = 0;
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        AppLogger.debug("FailOverrideHandlerService", "Service onCreate");
        connectionStore = new ConnectionDao(getBaseContext());
        connectionInfo = connectionStore.getConnectionInfo("pref_current_connection_info");
        enterpriseStore = new EnterpriseDao(getBaseContext());
        enterprise = enterpriseStore.getEnterprise(connectionInfo.getEnterpriseName());

        // A zero or missing interval skips the timer, so enforceRestrictedMode never runs in this
        // service instance.
        if (enterprise != null && enterprise.getApplicationControl() != null
                && enterprise.getApplicationControl().getAlwaysConnected() != null
                && enterprise.getApplicationControl().getAlwaysConnected().getFailModeOverride() != null
                && enterprise.getApplicationControl().getAlwaysConnected().getFailModeOverride().getInterval() != 0) {
            overrideInterval = enterprise.getApplicationControl().getAlwaysConnected().getFailModeOverride().getInterval();
            startRestrictTimer();
        }
    }

    @Override
    public void onDestroy() {
        AppLogger.debug("FailOverrideHandlerService","Service onDestroy");
        // Before the first tick running is false, so the timer is cancelled directly; with no
        // timer started, neither branch does anything.
        if (running)
            stopTimer();
        else if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug("FailOverrideHandlerService","Service onStartCommand");
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppLogger.debug("FailOverrideHandlerService","Service onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }
}
