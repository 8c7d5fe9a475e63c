/*
 * Loads the current connection info at creation and runs a java.util.Timer that asks GatewayProber
 * to probe gateways at a fixed rate, counting each probe. The prober's callback can report a new
 * period, which cancels the timer and starts a new one, or report a lowest-delay gateway. A
 * retriggered result that differs from the connected host, and that matches a stored gateway
 * unless it is marked similar, opens MainActivity with an optimal-profile action. A non-similar
 * switch is first saved as the default connection info. The timer thread and the callbacks share
 * plain fields: interval, count, tickPending and probing.
 */
package com.eltator.sase.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.text.TextUtils;

import androidx.work.Configuration;

import com.eltator.sase.activities.MainActivity;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.responses.GeneralResponse;
import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.GeneralUtils;

import java.util.Timer;
import java.util.TimerTask;

import app.network.GatewayProber;

import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;

public class ProbingOptimalGatewayService extends JobService {
    private static final String TAG = "ProbingOptimalGatewayService";

    ConnectionInfo connectionInfo = new ConnectionInfo();
    /**
     * Minutes between probe ticks; for example, 1 gives 1 × 60 × 1000 = 60000 ms. Only onNextProbe
     * changes it, just before a restart.
     */
    long probeInterval = 1;
    /**
     * Incremented before each probe and passed to the prober, so the first probe sees 1; a restart
     * does not reset it.
     */
    long probeCount = 0;
    Timer timer;
    GatewayProber prober;
    /**
     * Set by restartProbing so that the new timer's first tick, fired 100 ms after start, only
     * clears this flag; probing resumes one full period later.
     */
    boolean tickPending = false;
    /**
     * Set once a tick has probed; stopProbing checks it, so a stop called before the first probe
     * does nothing.
     */
    private boolean probing = false;

    public ProbingOptimalGatewayService() {
        // The built configuration is not used
        new Configuration.Builder().setJobSchedulerJobIdRange(0, 1000);
    }

    /**
     * Installs a fresh callback on the shared prober at every tick, capturing that tick's
     * connection info, then starts a probe with the running count.
     */
    private void probeGateway(ConnectionInfo connectionInfo) {
        prober.setCallback(new GatewayProber.ProbeCallback() {
            @Override
            public void onStart() {
                AppLogger.debug(TAG, "probingOptimalGateway: Started");
            }

            @Override
            public void onNextProbe(long nextProbe) {
                // A changed period restarts the timer at the new rate; an equal value keeps the
                // current schedule.
                if (nextProbe != getProbeInterval()) {
                    AppLogger.debug(TAG, "NextProbe: " + nextProbe + " current: " + getProbeInterval());
                    setProbeInterval(nextProbe);
                    restartProbing();
                }
            }

            @Override
            public void onProbeResult(String lowestDelayGateway, GeneralResponse generalResponse, boolean isRetriggered, boolean isSimilarOptimalServer) {
                AppLogger.debug(TAG, "probingOptimalGateway: isRetriggered: " + isRetriggered);
                // Only a non-empty gateway on a result the prober marks as retriggered is acted
                // on; any other result is ignored and the timer keeps running.
                if (!TextUtils.isEmpty(lowestDelayGateway) && isRetriggered) {
                    String currentOptimalGateway = GeneralUtils.replaceHostInUrl(null, connectionInfo.getConnectUrl(), true);
                    boolean proceed = true;
                    // If the best gateway matches, ignoring case, the one derived from the current
                    // connect URL, no switch happens.
                    if (currentOptimalGateway.equalsIgnoreCase(lowestDelayGateway)) {
                        AppLogger.debug(TAG, "Aborting Probe: Current optimal gateway is similar to connected gateway");
                        proceed = false;
                        stopProbing();
                    }

                    // A non-similar gateway must also be found by host URL in the enterprise
                    // store; if it is not found, no activity is started.
                    if (!isSimilarOptimalServer && proceed) {
                        EnterpriseDao enterpriseDao = new EnterpriseDao(getBaseContext());
                        if (enterpriseDao.getGatewayByHostUrl(lowestDelayGateway, connectionInfo) == null) {
                            proceed = false;
                            stopProbing();
                        }
                    }

                    if (proceed) {
                        Intent intent = new Intent(getBaseContext(), MainActivity.class);
                        // NEW_TASK is required to start an activity from a service context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setAction("com.verizon.trustedconnection.action.START_PROFILE_OPTIMAL");
                        // For a similar server the cookie and tunnel password are passed only when
                        // both are non-null, and the stored URL is left unchanged.
                        if (isSimilarOptimalServer) {
                            intent.putExtra("is_similar", "is_similar");
                            if (generalResponse != null) {
                                if (generalResponse.getCookie() != null && generalResponse.getTunnelPassword() != null) {
                                    intent.putExtra("cookie", generalResponse.getCookie());
                                    intent.putExtra("tunnel_password", generalResponse.getTunnelPassword());
                                }
                            }
                        } else {
                            // The connect URL's host is replaced with the new gateway and marked
                            // as probed, then saved under the default key, which differs from the
                            // current key read at creation.
                            connectionInfo.setConnectUrl(GeneralUtils.replaceHostInUrl(lowestDelayGateway, connectionInfo.getConnectUrl(), false));
                            connectionInfo.setProbedDomain(true);

                            //save conn info, update active gateway
                            ConnectionDao connectionDao = new ConnectionDao(getBaseContext());
                            connectionDao.saveConnectionInfo(connectionInfo, "pref_default_connection_info");
                        }

                        startActivity(intent);
                    }
                    // Every retriggered result with a gateway ends probing, whether or not an
                    // activity started; repeated stopProbing calls are harmless because the first
                    // one clears the probing flag.
                    stopProbing();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                AppLogger.debug(TAG, "probingOptimalGateway: Failure: " + throwable.getMessage());
                // Only a failure whose message contains "204" stops probing; other failures leave
                // the timer running for the next tick.
                if (throwable.getMessage() != null && throwable.getMessage().contains("204")) {
                    stopProbing();
                }
            }
        });
        prober.probe(connectionInfo, getProbeCount());
    }

    public long getProbeInterval() {
        return probeInterval;
    }

    public long getProbeCount() {
        return probeCount;
    }

    /**
     * Requires an existing timer. It cancels that timer and schedules a new one at the current
     * interval, with tickPending set so the new timer's immediate first tick is skipped.
     */
    public void restartProbing() {
        if (timer != null && connectionInfo != null) {
            timer.cancel();
            setTickPending(true);
            startProbing(connectionInfo);
        }
    }

    public void setProbeInterval(long probeInterval) {
        this.probeInterval = probeInterval;
    }

    public void setProbeCount(long probeCount) {
        this.probeCount = probeCount;
    }

    public void setTickPending(boolean tickPending) {
        this.tickPending = tickPending;
    }

    public void setProbing(boolean probing) {
        this.probing = probing;
    }

    public void startProbing(final ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
        timer = new Timer();
        // Ticks run on the timer's own thread, the first after 100 ms and then every interval
        // minutes; the period is fixed when the timer is created.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!tickPending) {
                    setProbing(true);
                    probeCount++;
                    probeGateway(connectionInfo);
                } else {
                    tickPending = false;
                }
            }
        }, 100, getProbeInterval() * 60 * 1000);
    }

    /**
     * Acts only while probing and with a timer present, so calling it several times stops the
     * service once.
     */
    public void stopProbing() {
        if (probing && timer != null) {
            setProbing(false);
            timer.cancel();
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        ConnectionDao connectionDao = new ConnectionDao(getBaseContext());
        connectionInfo = connectionDao.getConnectionInfo("pref_current_connection_info");
        prober = new GatewayProber();
        // Probing starts at creation with the stored current connection, independent of
        // onStartJob.
        startProbing(connectionInfo);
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
        // Cancelling stops further ticks, and clearing the field makes later stopProbing and
        // restartProbing calls do nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug(TAG, "Service onStartCommand");
        return JobService.START_STICKY;
    }

}
