/*
 * Watches a VPN tunnel by pinging a configured list of hosts with the system ping binary at
 * regular intervals, and reacts when they stop answering. initialize copies intervals, the retry
 * limit and the hosts from the stored enterprise configuration into static fields.
 * startTunnelMonitor then checks that monitoring is enabled and the connection preference is set,
 * and if so schedules poll on the main looper. Each poll hands pingAllHosts to a background
 * thread, and its results pick the next step: the normal interval, the shorter retry interval, or
 * a gateway check that either restarts polling or stops it and starts a reconnect intent.
 * initialize must run before startTunnelMonitor, which uses the DAO and enterprise name it stores.
 */
package com.eltator.sase.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.connection.dao.EnterpriseDao;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.activities.MainActivity;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.models.entities.TunnelMonitoring;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All monitoring state is static, so every instance shares one host list, one retry counter and
 * one configuration. Only the handler, the runnable and the ping executor belong to an
 * instance.
 */
public class TunnelMonitor {

    private static final String TAG = "TunnelMonitor";

    /**
     * Stays empty unless initialize finds a non-empty configured list, and startTunnelMonitor will
     * not start while it is empty.
     */
    private static List<String> hostList = new ArrayList<>();
    /**
     * Defaults are in seconds. initialize replaces each one only with a positive configured value,
     * so a zero or negative setting keeps the current value, which may come from an earlier
     * initialize call.
     */
    private static long monitorIntervalSec = 60;
    private static long retryIntervalSec = 10;
    private static TunnelMonitoring tunnelMonitoring;
    private static boolean monitorEnabled;
    private static Enterprise enterprise;
    private static String enterpriseName;
    private static EnterpriseDao enterpriseManager;
    /**
     * True while pingAllHosts is in retry mode after a partial failure. Every path that returns to
     * normal polling, checks the gateway or stops monitoring resets it to false and resets
     * retryCycleCount to 0.
     */
    private static boolean retryPending;
    private static long maxRetryCount = 5;
    private static int retryCycleCount = 0;
    /**
     * Created eagerly and returned by every initialize call, so callers share this object's
     * handler and runnable. An object built with the public constructor gets its own handler,
     * which cancelPolling on this one cannot reach.
     */
    private static TunnelMonitor instance = new TunnelMonitor();
    private static Gateway gateway;
    private static ConnectionInfo connectionInfo;
    /**
     * Polls are posted to the main looper. The ping calls a poll makes run on pingExecutor, so a
     * host that does not answer holds no main-thread work.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so host pings from separate rounds run one after another rather than in
     * parallel.
     */
    private final ExecutorService pingExecutor = Executors.newSingleThreadExecutor();
    PreferenceStore preferences = SaseApplication.getPreferenceStore();
    /**
     * Kept as one Runnable object because removeCallbacks only drops posts of that exact object.
     */
    private Runnable pollingRunnable = this::poll;

    public TunnelMonitor() {
    }

    /**
     * Stores the connection and gateway for later gateway checks and reconnects, then loads the
     * enterprise's tunnel monitoring settings. Any exception, such as a null connection or a
     * missing application control, is only logged. The shared instance is returned anyway, with
     * whatever fields were set before the failure.
     */
    public static TunnelMonitor initialize(Context context, ConnectionInfo connectionInfo) {

        try {
            TunnelMonitor.gateway = connectionInfo.getGateway();
            TunnelMonitor.connectionInfo = connectionInfo;
            enterpriseManager = new EnterpriseDao(context);
            enterpriseName = connectionInfo.getEnterpriseName();
            enterprise = enterpriseManager.getEnterprise(enterpriseName);
            tunnelMonitoring = enterprise.getApplicationControl().getTunnelMonitoring();

            if (tunnelMonitoring != null) {
                if (tunnelMonitoring.getInterval() > 0) {
                    monitorIntervalSec = tunnelMonitoring.getInterval();
                }
                if (tunnelMonitoring.getRetryInterval() > 0) {
                    retryIntervalSec = tunnelMonitoring.getRetryInterval();
                }
                if (tunnelMonitoring.getRetryCount() > 0) {
                    maxRetryCount = tunnelMonitoring.getRetryCount();
                }
                if (tunnelMonitoring.getHosts() != null && !tunnelMonitoring.getHosts().getHostList().isEmpty()) {
                    hostList = tunnelMonitoring.getHosts().getHostList();
                }
            }

        } catch (Exception exception) {
            AppLogger.error(TAG, "Tunnel Monitor Exception -" + exception.getMessage());
        }
        return instance;
    }

    /**
     * The enabled flag and the connection preference are rechecked on each tick, so a disconnect
     * between polls ends the cycle here instead of pinging.
     */
    private void poll() {
        AppLogger.debug(TAG, "pollingRunnable : Called");
        if (monitorEnabled && preferences.getBoolean("pref_on_connection", false)) {
            AppLogger.debug(TAG, "VPN is connected, ping the host");
            // Each ping waits up to five seconds for a reply, so the round runs off the main
            // thread. Only pingAllHosts, or the methods it calls, schedule the next poll, so
            // nothing is rescheduled until the round finishes.
            pingExecutor.execute(this::pingAllHosts);
        } else {
            AppLogger.debug(TAG, "pollingRunnable : VPN disconnected, cancel timer");
            stopTunnelMonitor();
        }
    }

    private void cancelPolling() {
        if (handler != null)
            handler.removeCallbacks(pollingRunnable);
    }

    /**
     * Returns the average round trip time in milliseconds, parsed from ping's summary line.
     * Returns -1 when a line reports 100% packet loss. Returns 0 when the address is refused, the
     * output ends early, no summary appears or an IOException occurs. Blocks the calling thread
     * until the output is read.
     */
    public double measureRtt(String address, int packets) {
        // Built only for the log line. The process is started from the argument array below, so
        // the address reaches ping as a single argument and no shell interprets it.
        String pingCommand = "/system/bin/ping -W 5 -c " + packets + " " + address;
        String pingOutput = "";
        double avg = 0;
        Process p = null;
        BufferedReader stdInput = null;

        AppLogger.debug(TAG, "pingCommand: " + pingCommand);

        try {
            // An address starting with a dash would be read by ping as an option, so it is
            // refused.
            if (address == null || address.startsWith("-")) {
                AppLogger.error(TAG, "Host reachability: invalid address");
                return 0;
            }
            p = Runtime.getRuntime().exec(new String[]{
                    "/system/bin/ping", "-W", "5", "-c", String.valueOf(packets), address});
            stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // The first line is read and then overwritten. If no second line follows, there is no
            // reply or summary to parse.
            pingOutput = stdInput.readLine();
            String s = stdInput.readLine();
            if (s == null) {
                return 0;
            }
            // Read until the summary line holding the average round trip time
            pingOutput = s;
            while (pingOutput != null && (pingOutput.length() <= 0 || !pingOutput.contains("avg"))) {
                if (pingOutput.length() > 0 && pingOutput.contains("100% packet loss")) {
                    return -1;
                }
                pingOutput = stdInput.readLine();
            }
        } catch (IOException e) {
            AppLogger.error(TAG, "Host reachability: EXCEPTION:: " + e.getMessage());
        } finally {
            if (stdInput != null) {
                try {
                    stdInput.close();
                } catch (IOException ignored) {
                }
            }
            if (p != null) {
                p.destroy();
            }
        }

        // For a summary such as "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms", the text from "="
        // on is "= 10.1/12.3/15.0/1.2 ms". Cutting after its first slash leaves "12.3/15.0/1.2
        // ms", and the part before the next slash, 12.3, becomes avg.
        if (!TextUtils.isEmpty(pingOutput)) {
            if (pingOutput.contains("=")) {

                int startIndex = pingOutput.indexOf("=");
                String tmpString = pingOutput.substring(startIndex).trim();
                int endIndex1 = tmpString.indexOf('/') + 1;
                tmpString = tmpString.substring(endIndex1).trim();
                int endIndex = tmpString.indexOf('/');
                String avgString = tmpString.substring(0, endIndex);

                // A summary without two slashes after the "=" makes substring or parseDouble
                // throw. That exception is not caught in this method and reaches isHostReachable.
                avg = Double.parseDouble(avgString);
            }
        }

        AppLogger.debug(TAG, "avgRtt: " + avg + "");
        return avg;
    }

    /**
     * postDelayed takes milliseconds, so every caller passes a seconds setting multiplied by 1000.
     * Pending posts are not removed here; startMonitoring cancels them before calling this.
     */
    public void schedulePoll(long intervalSeconds) {
        AppLogger.debug(TAG, "Starting tunnel Monitor for the time interval - " + intervalSeconds);
        handler.postDelayed(pollingRunnable, intervalSeconds);
    }

    /**
     * Runs on pingExecutor. Sends one ping to each non-empty host, then picks the next step from
     * how many answered and whether a retry cycle is already under way. With no non-empty hosts
     * both counts are 0, so the round counts as all reachable.
     */
    public void pingAllHosts() {

        int totalCount = 0;
        int pingSuccessCount = 0;

        for (String host : hostList) {
            if (!TextUtils.isEmpty(host)) {
                totalCount++;
                if (isHostReachable(host)) {
                    pingSuccessCount++;
                }
            }
        }

        AppLogger.debug(TAG, "totalCount - " + totalCount + " pingSuccessCount - " + pingSuccessCount + " " + "hostsList size - " + hostList.size());

        if (retryPending) {
            AppLogger.debug(TAG, "Retry ping call in 10secs Interval, retryCycleCount - " + retryCycleCount);
            /* Retry Scenario */
            if (pingSuccessCount == totalCount) {
                /* All hosts are reachable in some attempts */
                AppLogger.debug(TAG, "All hosts are reachable in some attempts, start tunnel monitoring as usual, reset retry count");
                retryPending = false;
                retryCycleCount = 0;
                // startTunnelMonitor reloads the enabled flag and, if monitoring is still enabled
                // and connected, resumes polling at the normal interval.
                startTunnelMonitor();

            } else if (pingSuccessCount == 0) {

                AppLogger.debug(TAG, "All pings are failed , RetryCount - " + retryCycleCount);

                // The check is strictly greater, so with maxRetryCount 5 the count climbs from 0
                // to 6 over six scheduled retries. The seventh retry round sees 6 and gives up.
                // Partial and full failures share this one count.
                if (retryCycleCount > maxRetryCount) {
                    //All retries exhausted, check the gateway
                    AppLogger.debug(TAG, "Retrying count is over, None of the host are reachable in retry," + " Checking if gateway (fqdn) is reachable.");
                    retryCycleCount = 0;
                    retryPending = false;
                    checkGateway();
                } else {
                    AppLogger.debugAtLevel2(TAG, "Retrying Tunnel Monitor Services...retryCycleCount - " + retryCycleCount);
                    if (retryPending) {
                        retryCycleCount++;
                        AppLogger.debug(TAG, "Increment retry count");
                        schedulePoll((retryIntervalSec * 1000));
                    } else {
                        AppLogger.debug(TAG, "Call retry is false, Reset retry count");
                        retryCycleCount = 0;
                        schedulePoll((monitorIntervalSec * 1000));
                    }
                }
            } else if (pingSuccessCount < totalCount) {
                /* one of the host is not reachable, so polling for host success */
                AppLogger.debug(TAG, "One of the host is not reachable in retry, retryCycleCount - " + retryCycleCount);

                // A partial failure that outlasts the retry limit does not lead to a gateway
                // check; it drops back to polling at the normal interval.
                if (retryCycleCount > maxRetryCount) {
                    //All retries exhausted, go back to the normal interval
                    AppLogger.debug(TAG, "Rest retryCount 0 and set interval 60 secs");
                    retryPending = false;
                    retryCycleCount = 0;
                    schedulePoll((monitorIntervalSec * 1000));
                } else {
                    AppLogger.debugAtLevel2(TAG, "Retrying Tunnel Monitor Services. retryCycleCount - " + retryCycleCount);
                    if (retryPending) {
                        retryCycleCount++;
                        AppLogger.debug(TAG, "Increment retry count");
                        schedulePoll((retryIntervalSec * 1000));
                    } else {
                        AppLogger.debug(TAG, "Retry is false, reset the retryCount, set 60secs");
                        retryCycleCount = 0;
                        schedulePoll((monitorIntervalSec * 1000));
                    }
                }

            }
        } else {
            AppLogger.debug(TAG, "60secs Interval");
            /* Real scenario - starting polling in minutes interval */
            if (pingSuccessCount == totalCount) {
                /* all hosts are up, re-start tunnel monitoring services */
                AppLogger.debug(TAG, "All hosts are reachable");
                retryPending = false;
                retryCycleCount = 0;
                startTunnelMonitor();
            } else if (pingSuccessCount == 0) {
                /* none of the host are up, check gateway reachability */
                retryPending = false;
                retryCycleCount = 0;
                AppLogger.debug(TAG, "None of the host are reachable," + " Checking if gateway (fqdn) is reachable.");
                checkGateway();
            } else if (pingSuccessCount < totalCount) {
                // A partial failure in a normal round enters retry mode, with the count starting
                // at 0 and the next poll after the shorter retry interval.
                retryPending = true;
                retryCycleCount = 0;
                AppLogger.debug(TAG, "One of the host is not reachable, re-initiating Polling.");
                schedulePoll((retryIntervalSec * 1000));
            }
        }
    }

    /**
     * A host counts as reachable only when measureRtt returns a positive average; both 0 and -1
     * mean unreachable. Exceptions thrown while parsing the ping summary are logged and also mean
     * unreachable.
     */
    public boolean isHostReachable(String host) {
        try {
            if (measureRtt(host, 1) > 0) {
                return true;
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "IOException: " + e.getMessage());
        }
        return false;
    }

    /**
     * Cancels any pending poll first, so repeated starts leave a single one queued. The first poll
     * runs after a full normal interval, not immediately.
     */
    public void startMonitoring() {
        cancelPolling();
        schedulePoll((monitorIntervalSec * 1000));
    }

    public void startTunnelMonitor() {
        // Reloads the enterprise so a change to the monitoring switch takes effect here, while
        // intervals and hosts keep the values read by initialize. pingAllHosts and checkGateway
        // also call this method, so each healthy round restarts the normal cycle through it.
        enterprise = enterpriseManager.getEnterprise(enterpriseName);
        if (enterprise.getApplicationControl().getTunnelMonitoring() != null) {
            monitorEnabled = enterprise.getApplicationControl().getTunnelMonitoring().isTunnelMonitorStatus();
        } else {
            monitorEnabled = false;
        }

        boolean connectionStatus = preferences.getBoolean("pref_on_connection", false);
        AppLogger.debug(TAG, "Tunnel Monitor Enable status: " + monitorEnabled + " | On Connection: " + connectionStatus + " | Host List: " + hostList.size());
        if (monitorEnabled && connectionStatus && !hostList.isEmpty()) {
            AppLogger.debug(TAG, "Starting tunnel Monitor...");
            startMonitoring();
        } else {
            AppLogger.debug(TAG, "Tunnel Monitor is disabled or connection disconnected");
            stopTunnelMonitor();
        }
    }

    /**
     * Leaves monitorEnabled unchanged; no further poll runs only because the queued post is
     * removed.
     */
    public void stopTunnelMonitor() {
        AppLogger.debug(TAG, "stopTunnelMonitor, reset retryCount, removeExistingHandler");
        cancelPolling();
        retryPending = false;
        retryCycleCount = 0;
    }

    /**
     * Called when no host answered. Rechecks the connection preference and the current monitoring
     * switch, since either may have changed while the pings ran.
     */
    private void checkGateway() {

        boolean connectionStatus = preferences.getBoolean("pref_on_connection", false);
        enterprise = enterpriseManager.getEnterprise(enterpriseName);
        TunnelMonitoring currentMonitoring = enterprise.getApplicationControl().getTunnelMonitoring();
        boolean tunnelStatus = currentMonitoring != null && currentMonitoring.isTunnelMonitorStatus();

        AppLogger.debug(TAG, "Checking Gateway Reachability... Tunnel Monitor Enable status: " + tunnelStatus + " | On Connection: " + connectionStatus);
        if (connectionStatus && tunnelStatus) {

            AppLogger.debug(TAG, "Tunnel monitoring enabled & VPN is connected");
            /* ping the gateway FQDN, or the gateway host if there is none */
            String dstAddress = "";
            // Prefers the gateway FQDN from the connection info, and falls back to the gateway
            // host.
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getGatewayFqdn())) {
                AppLogger.debug(TAG, "FQDN - " + connectionInfo.getGatewayFqdn());
                dstAddress = connectionInfo.getGatewayFqdn();
            } else if (gateway != null && !TextUtils.isEmpty(gateway.getHost())) {
                AppLogger.debug(TAG, "Gateway Host - " + gateway.getHost());
                dstAddress = gateway.getHost();
            }

            // If the gateway does not answer either, no reconnect is tried and polling restarts
            // through startTunnelMonitor. Only a gateway that answers while every host fails leads
            // to a reconnect.
            if (!isHostReachable(dstAddress)) {
                /* re-initiate polling */
                AppLogger.debug(TAG, "Gateway is not reachable.. start Tunnel Monitoring");
                startTunnelMonitor();
            } else {
                /* gateway is reachable but none of the hosts are, so reconnect the VPN */

                AppLogger.debug(TAG, "None of the host are reachable & Gateway is reachable." + " Tearing down the VPN Connection, remove handler and disconnect & reconnect VPN");
                stopTunnelMonitor();
                reconnectVpn();
            }
            retryPending = false;
            retryCycleCount = 0;
        } else {
            AppLogger.debug(TAG, "Cancel the timer");
            stopTunnelMonitor();
        }
    }

    /**
     * Does not restart monitoring. stopTunnelMonitor has already cancelled polling before this
     * runs, so monitoring resumes only through a new startTunnelMonitor call.
     */
    private void reconnectVpn() {
        AppLogger.debug(TAG, "Call disconnect VPN and Reconnect");
        boolean connectionStatus = preferences.getBoolean("pref_on_connection", false);
        if (connectionStatus) {
            AppLogger.debug(TAG, "VPN connected, reconnect the tunnel");
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context, not from an activity. CLEAR_TOP clears any activities above an
            // existing MainActivity in its task.
            Intent reconnectIntent = new Intent(SaseApplication.getAppContext(), MainActivity.class);
            reconnectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reconnectIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The profile id is the stored gateway's UUID as a string, sent with the reconnect
            // action set below.
            reconnectIntent.putExtra("com.verizon.trustedconnection.VPN_PROFILE_ID", connectionInfo.getGateway().getUuid().toString());
            reconnectIntent.setAction("com.verizon.trustedconnection.action.RECONNECT");
            SaseApplication.getAppContext().startActivity(reconnectIntent);
        }
    }
}
