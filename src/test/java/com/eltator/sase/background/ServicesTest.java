/*
 * Starts each connected-state service with Robolectric.buildService, in some tests after login has
 * opened a session on EnterpriseServer. It then checks the activity intent, stored setting, server
 * log line or notification the service produces. The server's output reaches the tests through
 * serverLog, which startServer fills from System.out, so many checks poll it with idleUntil.
 * Timer-based services get intervals of 1, and the main looper is advanced with idleFor wherever a
 * service waits on it. Ping and tunnel monitoring are shadowed by DevicePing.
 */
package com.eltator.sase.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;

import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.receivers.NotificationDismissReceiver;
import com.eltator.sase.services.DisconnectHandlerService;
import com.eltator.sase.services.FailOverrideHandlerService;
import com.eltator.sase.services.KeepAliveService;
import com.eltator.sase.services.PostEIPService;
import com.eltator.sase.services.PostMetricReportingService;
import com.eltator.sase.services.ProbingOptimalGatewayService;
import com.eltator.sase.services.TunnelMonitorService;
import com.eltator.sase.services.WssNotificationService;

import devicestubs.DevicePing;

import enterprise.EnterpriseServer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

/**
 * The services the app starts while connected or on a trusted network, each started as the host
 * starts it and, where it talks to one, against the replacement server.
 */
@Config(shadows = {DevicePing.ShadowPingHelper.class, DevicePing.ShadowTunnelMonitor.class})
public class ServicesTest extends BackgroundTestBase {

    @Test
    public void keepAliveRejectedByServerAsksForReconnect() throws Exception {
        startServer();
        saveEnterprise("{}");
        saveConnection(true, login("10.77.0.5"));
        // The server forgets the session, as after a gateway restart
        EnterpriseServer.start(8443, 443, 80);
        Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        Intent main = awaitActivity();
        assertEquals(PKG + ".action.RECONNECT", main.getAction());
        assertTrue(main.getBooleanExtra(KeepAliveService.FAILED_ACTION, false));
    }

    @Test
    public void disconnectTimerReconnectsAlwaysOn() {
        // A disconnect interval of 1 makes the timer run out within the wait of awaitActivity.
        saveEnterprise("{\"alwaysConnected\":{\"disconnectInterval\":1}}");
        saveConnection(false, null);
        prefs.put("pref_always_on", true);
        Robolectric.buildService(DisconnectHandlerService.class).create().startCommand(0, 1);
        Intent main = awaitActivity();
        assertEquals(PKG + ".action.RECONNECT", main.getAction());
        assertTrue(main.getBooleanExtra(DisconnectHandlerService.TIMER_EXPIRED_ACTION, false));

        // started again just as the interval has run out, the service waits one whole interval
        ConnectionInfo info = saveConnection(false, null);
        // The start time is 1.5 s in the past, so the interval has already passed, yet a reconnect
        // still follows.
        info.setDisconnectIntervalStartTime(System.currentTimeMillis() - 1500);
        new ConnectionDao(app).saveConnectionInfo(info, CURRENT);
        Robolectric.buildService(DisconnectHandlerService.class).create().startCommand(0, 1);
        assertEquals(PKG + ".action.RECONNECT", awaitActivity().getAction());
    }

    @Test
    public void failOverrideTimerRestoresFailClose() {
        // Fail mode is Open with an override interval of 1. When the override ends, the service
        // stores Close and starts MainActivity with RESTRICTED.
        saveEnterprise("{\"alwaysConnected\":{\"failMode\":\"Open\",\"failModeOverride\":{\"interval\":1}}}");
        saveConnection(false, null);
        Robolectric.buildService(FailOverrideHandlerService.class).create().startCommand(0, 1);
        Intent main = awaitActivity();
        assertEquals(PKG + ".action.RESTRICTED", main.getAction());
        assertEquals("Close", new EnterpriseDao(app).getEnterprise("Acme").getApplicationControl().getAlwaysConnected().getFailMode());
    }

    @Test
    public void postureIsUploadedWhileConnected() throws Exception {
        startServer();
        saveEnterprise("{}");
        ConnectionInfo info = saveConnection(false, login("10.1.0.5"));
        prefs.put("pref_on_connection", true);
        // The service clears this flag once the posture post has gone out, and the wait below
        // watches for that.
        prefs.put("pref_collect_eip_triggered", true);
        ServiceController<PostEIPService> posture = Robolectric.buildService(PostEIPService.class).create();
        assertTrue(idleUntil(() -> !prefs.getBoolean("pref_collect_eip_triggered", true), 10000));
        assertTrue(serverLog.toString().contains("eip from alice"));

        // a service destroyed while its next post is queued posts no more
        prefs.put("pref_collect_eip_triggered", true);
        // The service is destroyed with a post queued, and 15 minutes of main-looper time must
        // then produce no post.
        posture.destroy();
        // Clearing the log means only lines written after this point can match.
        serverLog.setLength(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertFalse(idleUntil(() -> serverLog.toString().contains("eip from alice"), 3000));

        // a post that fails while connected is followed by the next one an interval later
        ConnectionDao connections = new ConnectionDao(app);
        String url = info.getConnectUrl();
        // Port 1 makes the first post fail. The URL is restored right after, so the post that
        // follows an interval later reaches the server.
        info.setConnectUrl("localhost:1");
        connections.saveConnectionInfo(info, CURRENT);
        Robolectric.buildService(PostEIPService.class).create();
        info.setConnectUrl(url);
        connections.saveConnectionInfo(info, CURRENT);
        assertTrue(idleUntil(() -> {
            // Each poll advances the main looper by 15 minutes, so the next scheduled post falls
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
            return serverLog.toString().contains("eip from alice");
        }, 10000));
    }

    @Test
    public void metricsAreReportedWithPingTime() throws Exception {
        startServer();
        saveEnterprise("{}");
        saveConnection(false, login("10.1.0.5"));
        prefs.put("pref_on_connection", true);
        Robolectric.buildService(PostMetricReportingService.class).create();
        // The expected line carries an rtt value, so the report must include a ping time.
        assertTrue(idleUntil(() -> serverLog.toString().contains("metrics from alice: rtt "), 10000));
    }

    @Test
    public void probeSwitchesToLowerDelayGateway() throws Exception {
        startServer();
        saveEnterprise("{}");
        saveConnection(false, login("10.1.0.5"));
        Robolectric.buildService(ProbingOptimalGatewayService.class).create();
        Intent main = awaitActivity();
        assertEquals(PKG + ".action.START_PROFILE_OPTIMAL", main.getAction());
        // the server's nodes east and west answer equally fast from here: either is the lower-delay one
        String switched = new ConnectionDao(app).getConnectionInfo("pref_default_connection_info").getConnectUrl();
        assertTrue(switched, switched.equals("west:8443") || switched.equals("east:8443"));
    }

    @Test
    public void tunnelMonitorReconnectsWhenNoHostAnswers() {
        saveEnterprise("{\"tunnelMonitoring\":{\"tunnelMonitorStatus\":true,\"interval\":1,\"retryInterval\":1,"
                + "\"retryCount\":1,\"hosts\":{\"hostList\":[\"192.0.2.1\"]}}}");
        saveConnection(false, null);
        prefs.put("pref_on_connection", true);
        Robolectric.buildService(TunnelMonitorService.class).create();
        // Advancing the looper by one second lets the first check and its single retry fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent main = awaitActivity();
        assertEquals(PKG + ".action.RECONNECT", main.getAction());
        // The reconnect names the VPN profile by the uuid of gateway west, the connection's
        // gateway.
        assertEquals("7d8a3c2e-0000-4000-8000-000000000001", main.getStringExtra(PKG + ".VPN_PROFILE_ID"));
    }

    @Test
    public void serverNotificationIsShownAndItsDismissCallsTheServer() throws Exception {
        startServer();
        saveEnterprise("{}");
        saveConnection(false, login("10.1.0.5"));
        prefs.put("pref_on_connection", true);
        ServiceController<WssNotificationService> wss = Robolectric.buildService(WssNotificationService.class).create();
        // The push is retried until the server's count is above zero, so it is not lost before the
        // service has connected.
        assertTrue(idleUntil(() -> EnterpriseServer.pushNotification("alice", "Update", "Policy", "New rules", 30) > 0, 10000));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertTrue(idleUntil(() -> shadowOf(nm).size() > 0, 10000));
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // The title is built as "<title> by <sender>", here "Update by Policy".
        assertEquals("Update by Policy", shown.extras.getString(Notification.EXTRA_TITLE));

        // The dismiss intent is taken from the notification's deleteIntent and delivered to the
        // receiver directly.
        Intent dismiss = shadowOf(shown.deleteIntent).getSavedIntent();
        new NotificationDismissReceiver().onReceive(app, dismiss);
        // The notification is gone at once, while the server's record of the dismissal is polled
        // for afterwards.
        assertEquals(0, shadowOf(nm).size());
        assertTrue(idleUntil(() -> serverLog.toString().contains("dismissed"), 10000));
        // Destroying the service must close its socket, which the server logs.
        wss.destroy();
        assertTrue(idleUntil(() -> serverLog.toString().contains("notification socket closed"), 10000));
    }
}
