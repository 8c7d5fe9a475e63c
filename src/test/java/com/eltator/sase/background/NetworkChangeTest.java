/*
 * Checks how a network change decides whether the current connection sits on a trusted network,
 * either by a host that answers a ping or by the server's discover reply. Each test stores
 * enterprise Acme and a current connection, then sets the Wi-Fi address with setNetwork. It
 * triggers the change through the receiver, the callbacks registered on ConnectivityManager, or
 * the listener service, and then reads the action and extras of the MainActivity intent that
 * follows. The app's ping helper is shadowed by DevicePing.ShadowPingHelper.
 */
package com.eltator.sase.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import app.connection.dao.ConnectionDao;

import com.eltator.sase.activities.MainActivity;
import com.eltator.sase.services.KeepAliveService;
import com.eltator.sase.services.NetworkChangeListenerService;

import devicestubs.DevicePing;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import receivers.NetworkChangeReceiver;

/**
 * Trusted-network detection on network changes: NetworkChangeReceiver, NetworkChangeMonitor and
 * NetworkChangeListenerService, host-based (ping) and server-based (discover on the replacement
 * server).
 */
@Config(shadows = {DevicePing.ShadowPingHelper.class})
public class NetworkChangeTest extends BackgroundTestBase {

    @Test
    public void receiverFindsServerTrustedNetwork() throws Exception {
        // The server must answer discover for this trust check, so it is started before the
        // change.
        startServer();
        saveEnterprise("{}");
        saveConnection(false, null);
        setNetwork("10.77.0.5");
        // The receiver is expected to store the new address and a previous-status value of 1, then
        // start MainActivity with TRUSTED_NETWORK.
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("10.77.0.5", prefs.getString("private_ip", ""));
        assertEquals(1, prefs.getInt("pref_previous_network_status", 0));
        Intent main = awaitActivity();
        assertEquals(PKG + ".action.TRUSTED_NETWORK", main.getAction());
        assertTrue(main.getBooleanExtra("IS_TRUSTED_NETWORK", false));
        assertTrue(main.getBooleanExtra("IS_EIP_SUPPORTED", false));
    }

    @Test
    public void monitorReconnectsWhenTrustIsLost() throws Exception {
        startServer();
        saveEnterprise("{}");
        saveConnection(true, null);
        setNetwork("192.168.7.5");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The default-network callback NetworkChangeMonitor registered when the app started
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(cm.getActiveNetwork()));
        Intent main = awaitActivity();
        assertEquals(PKG + ".action.RECONNECT", main.getAction());
        assertTrue(main.getBooleanExtra("NetworkChangeReceiver_NETWORK_CHANGE_OCCURRED", false));
    }

    @Test
    public void listenerServiceStartsAlwaysOnProfileOnUntrustedNetwork() throws Exception {
        startServer();
        saveEnterprise("{}");
        saveConnection(false, null);
        // With always-on set, the expected action on an untrusted network is START_PROFILE rather
        // than a trust report.
        prefs.put("pref_always_on", true);
        setNetwork("192.168.7.6");
        // The service must be running before the broadcast, because the broadcast goes through the
        // app and not to a receiver instance.
        Robolectric.buildService(NetworkChangeListenerService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent main = awaitActivity();
        assertEquals(PKG + ".action.START_PROFILE", main.getAction());
    }

    @Test
    public void briefNetworkLossOnATrustedNetworkKeepsTrustAndRestartsKeepAlive() throws Exception {
        startServer();
        saveEnterprise("{}");
        // A real session is opened on the server, so the later discover request refers to a known
        // user.
        saveConnection(true, login("10.77.0.5"));
        setNetwork("10.77.0.5");
        // as the receiver stored them at the last broadcast
        prefs.put("private_ip", "10.77.0.5");
        prefs.put("pref_previous_network_status", 1);
        // the network goes away; the callback NetworkChangeMonitor registered hands it to the receiver
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Making the default network inactive is expected to start MainActivity with
        // IS_TRUSTED_NETWORK false.
        shadowOf(cm).setDefaultNetworkActive(false);
        Intent lost = awaitActivity();
        assertFalse(lost.getBooleanExtra("IS_TRUSTED_NETWORK", true));
        // MainActivity handles the lost-network intent, as the app would on this change.
        Robolectric.buildActivity(MainActivity.class, lost).setup();
        // Drains the services and activities started so far, so the next started service is the
        // one caused by the network coming back.
        while (shadowOf(app).getNextStartedService() != null || shadowOf(app).getNextStartedActivity() != null) {
            // what was started so far
        }
        // it comes back with the same address
        shadowOf(cm).setDefaultNetworkActive(true);
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // the trust check the receiver schedules finds the network still trusted
        assertTrue(idleUntil(() -> serverLog.toString().contains("action=discover"), 15000));
        assertTrue(new ConnectionDao(app).getConnectionInfo(CURRENT).isTrustedNetwork());
    }

    @Test
    public void reachableTrustHostMarksNetworkTrusted() {
        saveEnterprise("{\"trustedNetworkHostname\":\"127.0.0.1\"}");
        saveConnection(false, null);
        setNetwork("192.168.7.7");
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent main = awaitActivity();
        assertEquals(PKG + ".action.TRUSTED_NETWORK", main.getAction());
        assertTrue(main.getBooleanExtra("IS_HOST_BASE_TRUSTED_NETWORK", false));
    }
}
