/*
 * Exercises profile storage, the tunnel lifecycle between VpnStateService and SslVpnService, and
 * the local CA store under DeviceRunner. setUp builds one VpnStateService and registers its
 * binder, so the app's bindings to that service resolve to the instance the test inspects. The
 * tunnel tests use a local ServerSocket as the gateway. connect saves a fresh profile, asks the
 * state service to connect, and captures the start intent; start feeds that intent to a
 * Robolectric-built SslVpnService. idleUntil alternates main-looper idling with short sleeps, so
 * both session threads and posted main-thread work make progress.
 */
package org.strongswan.android.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.connection.dao.VpnProfileDao;

import com.dorroria.data.vpnprofile.VpnProfile;
import com.dorroria.data.vpnprofile.VpnType;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.services.ssl.SslVpnService;
import com.verizon.trustedconnection.R;

import devicestubs.DeviceRunner;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.utils.CertificateUtils;

/**
 * The profile store, the tunnel through VpnStateService and SslVpnService, and the local CA store.
 */
@RunWith(DeviceRunner.class)
public class VpnCoreTest {
    private Application app;
    private VpnStateService state;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        state = Robolectric.setupService(VpnStateService.class);
        // Without this mapping, SslVpnService's bind to VpnStateService would not reach the
        // instance whose state the assertions read.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnStateService.class), state.onBind(null));
    }

    @Test
    public void profilesSavedThroughTheDaoSurviveReopeningTheStore() {
        VpnProfileDao dao = new VpnProfileDao(app);
        assertTrue(dao.createBlockingProfile());
        // The manager is reinitialised before the profile is read back through a new DAO, so the
        // reads do not depend on the first DAO's instance.
        SaseApplication.initVpnManager();
        VpnProfile blocking = new VpnProfileDao(app).getBlockingProfile();
        assertEquals("blocking.com", blocking.getGateway());
        assertEquals(1, SaseApplication.getVpnManager().getAllProfiles().size());
    }

    @Test
    public void connectReachesConnectedAndDisconnectDisables() throws Exception {
        // A one-element counter so the listener lambda can count state changes.
        int[] changes = {0};
        state.registerListener(() -> changes[0]++);
        // Port 0 lets the OS choose a free port for the fake gateway.
        try (ServerSocket gateway = new ServerSocket(0)) {
            SslVpnService service = start(gateway.getLocalPort());
            Socket peer = gateway.accept();
            // Consumes the six-byte greeting the session writes once it reports connected.
            peer.getInputStream().readNBytes("HELLO\n".length());
            peer.getOutputStream().write("abcd".getBytes());
            // Sending 4 bytes and waiting for the rx statistic to reach 4 shows the read path
            // feeds the stored statistics.
            idleUntil(() -> SaseApplication.getPreferenceStore().getLong("pref_ssl_vpn_stats_rx_bytes", 0) == 4);
            assertEquals(VpnStateService.State.CONNECTED, state.getState());
            assertEquals("ECDHE-RSA-AES256-GCM-SHA384", SaseApplication.getPreferenceStore().getString("pref_ssl_vpn_cipher", ""));
            // switched to a second profile, the notification's disconnect action names that one
            String first = state.getProfile().getUUID().toString();
            assertEquals(first, actionProfileId());
            // The second start (startId 2) carries a newly saved profile, because connect gives
            // every profile a random UUID.
            service.onStartCommand(connect(gateway.getLocalPort()), 0, 2);
            peer = gateway.accept();
            peer.getInputStream().readNBytes("HELLO\n".length());
            idleUntil(() -> !first.equals(actionProfileId()));
            assertEquals(state.getProfile().getUUID().toString(), actionProfileId());
            // Snapshot of the change count so the disconnect can be shown to add more changes.
            int connectedChanges = changes[0];
            assertTrue(connectedChanges > 0);

            state.disconnect();
            // disconnect only records a start request; the test delivers that intent to the live
            // service by hand as startId 3.
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
            idleUntil(() -> state.getState() == VpnStateService.State.DISABLED);
            assertEquals(VpnStateService.State.DISABLED, state.getState());
            assertTrue(changes[0] > connectedChanges);
            // End of stream means the session's socket was closed on stop.
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    @Test
    public void unreachableGatewayAsksForReconnect() throws Exception {
        int port;
        // Binding and then closing a socket yields a port with nothing listening, so the connect
        // attempt is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        start(port);
        idleUntil(() -> state.getErrorState() != VpnStateService.ErrorState.NO_ERROR);
        assertEquals(VpnStateService.State.RECONNECT, state.getState());
        assertEquals(VpnStateService.ErrorState.HANDSHAKE_FAILED, state.getErrorState());
        assertEquals(R.string.failed_to_connect, state.getErrorText());
    }

    @Test
    public void destroyedServiceEndsTheSessionAndReleasesTheStateService() throws Exception {
        try (ServerSocket gateway = new ServerSocket(0)) {
            SslVpnService service = start(gateway.getLocalPort());
            Socket peer = gateway.accept();
            // The timeout makes the read below fail after ten seconds instead of hanging if
            // onDestroy leaves the socket open.
            peer.setSoTimeout(10000);
            peer.getInputStream().readNBytes("HELLO\n".length());
            idleUntil(() -> state.getState() == VpnStateService.State.CONNECTED);
            // Unbinding then no longer calls back onServiceDisconnected, and the count asserted
            // below sees exactly the service's own unbind.
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
            service.onDestroy();
            assertEquals(-1, peer.getInputStream().read());
            idleUntil(() -> state.getState() == VpnStateService.State.DISABLED);
            assertEquals(VpnStateService.State.DISABLED, state.getState());
            assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        }
    }

    @Test
    public void importedCaIsListedAsLocal() throws Exception {
        X509Certificate ca;
        try (InputStream in = app.getAssets().open("certificate/versa_root.pem")) {
            ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        new CertificateUtils(app).storeCertificate("test-root-ca", ca);
        assertTrue(TrustedCertificateManager.getInstance().load()
                .getCACertificates(TrustedCertificateManager.TrustedCertificateSource.LOCAL).containsValue(ca));
    }

    private SslVpnService start(int port) {
        // create then startCommand(flags 0, startId 1) delivers the captured intent as the first
        // start.
        return Robolectric.buildService(SslVpnService.class, connect(port)).create().startCommand(0, 1).get();
    }

    /** Saves a new profile for the gateway at port and connects it; returns the intent that starts the tunnel. */
    private Intent connect(int port) {
        VpnProfile profile = new VpnProfile();
        profile.setUuid(UUID.randomUUID());
        profile.setName("Acme-gw1");
        profile.setGateway("127.0.0.1");
        profile.setVpnType(VpnType.IKEV2_EAP);
        profile.setUsername("user");
        profile.setLocalId("10.0.0.5");
        SaseApplication.getVpnManager().saveProfile(profile);
        Bundle extras = new Bundle();
        extras.putString("_uuid", profile.getUUID().toString());
        extras.putString("password", "pw");
        extras.putString("port", String.valueOf(port));
        extras.putString("gateway_ip", "127.0.0.1");
        extras.putString("enterpriseName", "Acme");
        // Clearing first makes getNextStartedService return the intent that this connect call
        // caused.
        shadowOf(app).clearStartedServices();
        state.connect(extras, true);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        return started;
    }

    private String actionProfileId() {
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(SslVpnService.VPN_STATE_NOTIFICATION_ID);
        // The first action's PendingIntent is unwrapped to the intent it would send, and that
        // intent's profile-id extra is read.
        return shadowOf(shown.actions[0].actionIntent).getSavedIntent()
                .getStringExtra("com.verizon.trustedconnection.VPN_PROFILE_ID");
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds. The loop does not fail on timeout; the
        // caller's assertions report it.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs main-thread work posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
