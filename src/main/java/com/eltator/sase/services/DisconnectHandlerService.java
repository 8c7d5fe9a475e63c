/*
 * Waits out the enterprise disconnect interval, then restarts the VPN through MainActivity if
 * always-on is set, the network is not trusted and no connection is up. onCreate loads the stored
 * current connection and its enterprise and takes the interval from policy. It shortens the
 * interval by the time already passed since the stored disconnect start, so a recreated sticky
 * service does not restart the full wait. A Timer drives the countdown: its first tick only
 * counts, and the second calls reconnectVpn, which cancels the timer and stops the service.
 */
package com.eltator.sase.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.activities.MainActivity;
import com.eltator.sase.apis.ConnectionFlow;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.PreferenceStore;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;

public class DisconnectHandlerService extends Service {

    public static final String TIMER_EXPIRED_ACTION =
            DisconnectHandlerService.class.getSimpleName() + "_TIMER_EXPIRED";

    /**
     * running turns true on the first tick; stopTimer and onDestroy use it to tell whether the
     * timer has fired yet.
     */
    Timer timer;
    /**
     * Ticks seen so far; the second tick (count 1) triggers the reconnect.
     */
    private int count = 0;
    private boolean running = false;
    /**
     * Seconds; stays 120 unless the enterprise policy gives a non-zero interval.
     */
    private long disconnectInterval = 120;
    private ConnectionFlow connectionFlow;
    ConnectionInfo connectionInfo;
    Enterprise enterprise;

    PreferenceStore prefs = SaseApplication.getPreferenceStore();

    private void reconnectVpn() {
        AppLogger.debugAtLevel2("DisconnectHandlerService", "Reconnect the VPN");
        boolean isAlwaysOn = prefs.getBoolean("pref_always_on", false);
        boolean isConnected = prefs.getBoolean("pref_on_connection", false);

        // Connection info is reloaded here rather than reusing the copy from onCreate, so the
        // trusted-network check sees the state stored at expiry.
        ConnectionDao connectionStore = new ConnectionDao(getBaseContext());
        connectionInfo = connectionStore.getConnectionInfo("pref_current_connection_info");

        // Cancelling first keeps the repeating task from firing again while the activity is
        // started; Timer.cancel is allowed from inside the timer's own task.
        stopTimer();

        AppLogger.debug("DisconnectHandlerService", "Always ON " + isAlwaysOn + " | isConnected " + isConnected
                + " | Trusted Network Identified " + connectionInfo.isTrustedNetwork());

        if (isAlwaysOn && !connectionInfo.isTrustedNetwork() && !isConnected) {
            AppLogger.debug("DisconnectHandlerService", "Trigger Reconnect action");
            // start MainActivity and send RECONNECT action
            Intent mainIntent = new Intent(getBaseContext(), MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.putExtra(TIMER_EXPIRED_ACTION, true);
            mainIntent.setAction("com.verizon.trustedconnection.action.RECONNECT");
            startActivity(mainIntent);
        }

        // The service stops whether or not a reconnect was triggered.
        stopSelf();
    }

    private void startDisconnectTimer() {

        AppLogger.debug("DisconnectHandlerService","Connection info Disconnect interval Start time : "+connectionInfo.getDisconnectIntervalStartTime());

        long current_time = System.currentTimeMillis();
        long diffInMilliseconds = current_time - connectionInfo.getDisconnectIntervalStartTime();

        long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diffInMilliseconds);
        AppLogger.debug("DisconnectHandlerService","Difference - "+diffInSeconds + " | Disconnect interval from payload - "+disconnectInterval);
        // Only a gap inside [0, interval) shortens the wait; a negative gap or one at least as
        // long keeps the full interval. With 120 and a start 30 s ago, the wait becomes 90 s.
        if (diffInSeconds >= 0 && diffInSeconds < disconnectInterval) {
            disconnectInterval = disconnectInterval - diffInSeconds;
            AppLogger.debug("DisconnectHandlerService","Updated disconnect interval - "+disconnectInterval);
        }

        timer = new Timer();
        // The task first runs after 100 ms with count 0, then every interval; with a 90 s interval
        // the reconnect fires at about 90.1 s.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                setRunning(true);
                AppLogger.debug("DisconnectHandlerService","Disconnect interval started, Count - "+count);
                if (count == 1) {
                    AppLogger.debug("DisconnectHandlerService","Disconnect interval timer finished, Call reconnect");
                    reconnectVpn();
                }
                count++;
            }
        }, 100, 1000 * disconnectInterval);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void stopTimer() {
        AppLogger.debug("DisconnectHandlerService","on Stop called");
        // Before the first tick running is false, so this does nothing; onDestroy covers that case
        // by cancelling the timer directly.
        if (running && timer != null) {
            AppLogger.debug("DisconnectHandlerService","Stop and cancel timer");
            setRunning(false);
            timer.cancel();
            count = 0;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        AppLogger.debug("DisconnectHandlerService","Service onCreate");
        connectionFlow = new ConnectionFlow();

        ConnectionDao connectionStore = new ConnectionDao(getBaseContext());
        // A stored current connection is required here; its enterprise name selects the policy.
        connectionInfo = connectionStore.getConnectionInfo("pref_current_connection_info");

        EnterpriseDao enterpriseStore = new EnterpriseDao(getBaseContext());
        enterprise = enterpriseStore.getEnterprise(connectionInfo.getEnterpriseName());

        if (enterprise != null && enterprise.getApplicationControl() != null && enterprise.getApplicationControl().getAlwaysConnected() != null
                && enterprise.getApplicationControl().getAlwaysConnected().getDisconnectInterval() != 0) {
            disconnectInterval = enterprise.getApplicationControl().getAlwaysConnected().getDisconnectInterval();
        }

        startDisconnectTimer();
    }

    @Override
    public void onDestroy() {
        AppLogger.debug("DisconnectHandlerService","Service onDestroy");
        if (running)
            stopTimer();
        else if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug("DisconnectHandlerService","Service onStartCommand");
        // Sticky, so after the process is killed the system may recreate the service, rerunning
        // onCreate and the elapsed-time adjustment.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppLogger.debug("DisconnectHandlerService","Service onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }
}
