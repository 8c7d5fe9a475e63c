package com.eltator.sase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.services.ssl.SslVpnService;
import com.eltator.sase.utils.CertificateUtils2;
import com.eltator.sase.utils.DnsEntryStore;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.RestrictionsHelper;
import com.verizon.trustedconnection.R;

import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;
import app.network.LoginApiCall;
import callbacks.ConnectionListener;
import devicestubs.DeviceRunner;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import enterprise.EnterpriseServer;

import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.utils.CertificateUtils;

import retrofit2.Response;

/**
 * The home screen against the enterprise-server replacement: alice (BASIC) of Acme registers, the
 * power button brings the tunnel (through the tunnel-engine stand-in) up and down, and the status
 * screens show the connection.
 */
@RunWith(DeviceRunner.class)
public class MainFlowTest {
    private Application app;
    /**
     * The single VpnStateService instance returned for every bind, so the screens and the test
     * observe the same state object.
     */
    private VpnStateService state;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The running SslVpnService once connect or a test has built it; while it is null, tearDown
     * has nothing to disconnect.
     */
    private SslVpnService tunnel;

    /** As after the policy screen: bundled CAs trusted, the probe host local, alice registered. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A null prepare result makes VpnService.prepare report that no consent dialog is needed,
        // so connecting continues straight away.
        ShadowVpnService.setPrepareResult(null);
        state = Robolectric.setupService(VpnStateService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnStateService.class), state.onBind(null));
        // The server is started before login because the registration call below targets
        // localhost:8443.
        EnterpriseServer.start(8443, 443, 80);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Both bundled CA certificates are stored as trusted under aliases built from their asset
        // names, as the policy screen would have left them.
        for (String name : new String[]{"root", "intermediate"}) {
            try (InputStream in = app.getAssets().open("certificate/versa_" + name + ".pem")) {
                new CertificateUtils(app).storeCertificate("versa-" + name + "-ca", (X509Certificate) cf.generateCertificate(in));
            }
        }
        new DnsEntryStore().put("connectivitycheck.gstatic.com", "127.0.0.1");
        // Unmanaged, as the splash screen finds at start (MdmConfig's statics outlive other tests).
        new RestrictionsHelper(app).loadRestrictions();

        // Registration runs from a LoginActivity that is built but not set up, with a listener
        // that ignores every callback; success is the MainActivity intent the call starts, polled
        // for up to 5 s.
        Activity login = Robolectric.buildActivity(LoginActivity.class).get();
        LoginApiCall<String> call = new LoginApiCall<>();
        call.setListener(new NoListener());
        call.login(login, "alice", "alice-pass", "localhost:8443", "Acme", false, false, "localhost:8443");
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // MainActivity is built from the very intent registration started, so it sees the same
        // extras as after a real registration.
        controller = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // The screen is torn down first, then a tunnel still running is sent DISCONNECT_ACTION,
        // and the server stops last.
        controller.pause().stop().destroy();
        if (tunnel != null) {
            tunnel.onStartCommand(new Intent(app, SslVpnService.class).setAction(SslVpnService.DISCONNECT_ACTION), 0, 9);
        }
        EnterpriseServer.stop();
    }

    @Test
    public void powerButtonConnectsThroughTheGateway() throws Exception {
        connect();
        // connect uses east, so the header shows Acme and east, and the power button stays
        // selected while connected.
        assertEquals("Acme", text(main.binding.layoutConnected.connectionHeader.tvEnterpriseName));
        assertEquals("east", text(main.binding.layoutConnected.connectionHeader.tvGatewayName));
        assertTrue(main.binding.powerLayout.powerButton.isSelected());
    }

    @Test
    public void powerButtonDisconnects() throws Exception {
        connect();
        // A second press queues another start of SslVpnService, which the test delivers by hand to
        // the running service; tunnel is cleared afterwards so tearDown does not disconnect again.
        main.binding.powerLayout.powerButton.performClick();
        tunnel.onStartCommand(nextStarted(SslVpnService.class), 0, 2);
        idleUntil(() -> state.getState() == VpnStateService.State.DISABLED);
        assertEquals(VpnStateService.State.DISABLED, state.getState());
        assertFalse(main.binding.powerLayout.powerButton.isSelected());
        tunnel = null;
    }

    @Test
    public void engineFailureOfAnAlwaysOnTunnelEndsInTheRetrysMessageAndARetry() throws Exception {
        // Always-on is switched on before connecting, and the test below expects a retry after the
        // tunnel fails.
        SaseApplication.getPreferenceStore().put("pref_always_on", true);
        connect();
        // the gateway goes away: the engine reports that the peer closed the tunnel, the first
        // retry fails at once, the next one waits 10 s
        EnterpriseServer.stop();
        // The retry message must appear within 10 s, and pref_on_connection reads false once it
        // has.
        String message = main.getString(R.string.captive_portal_failed_reconnect_on);
        idleUntil(() -> message.equals(dialogText()), 10000);
        assertEquals(message, dialogText());
        assertFalse(SaseApplication.getPreferenceStore().getBoolean("pref_on_connection", true));

        // With the server back, the next SslVpnService start is awaited for up to 20 s, longer
        // than the 10 s wait between retries, then delivered to the same service, which must reach
        // CONNECTED.
        EnterpriseServer.start(8443, 443, 80);
        Intent[] again = new Intent[1];
        idleUntil(() -> (again[0] = nextStarted(SslVpnService.class)) != null, 20000);
        tunnel.onStartCommand(again[0], 0, 2);
        idleUntil(() -> state.getState() == VpnStateService.State.CONNECTED, 10000);
        assertEquals(VpnStateService.State.CONNECTED, state.getState());
    }

    @Test
    public void engineAuthenticationFailureOfAnAlwaysOnTunnelShowsTheLoginMessageAndLetsTheUserReconnect() throws Exception {
        SaseApplication.getPreferenceStore().put("pref_always_on", true);
        connect();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_close_dialog_icon).performClick(); // "Acme was registered."
        tunnel.updateStatus(4); // the engine's STATE_SSL_VPN_AUTH_FAILED
        String message = main.getString(R.string.login_failed_message);
        idleUntil(() -> message.equals(dialogText()));
        assertEquals(message, dialogText());
        // After an authentication failure the button stays enabled and the API client's retry is
        // off, so nothing reconnects until the user presses it.
        assertTrue(main.binding.powerLayout.powerButton.isEnabled());
        assertFalse(main.apiClient.isRetryEnabled());

        main.binding.powerLayout.powerButton.performClick();
        Intent[] again = new Intent[1];
        idleUntil(() -> (again[0] = nextStarted(SslVpnService.class)) != null);
        tunnel.onStartCommand(again[0], 0, 2);
        // Waiting also for NO_ERROR makes sure the new connection cleared the earlier
        // authentication failure, not just that the state reads CONNECTED.
        idleUntil(() -> state.getState() == VpnStateService.State.CONNECTED && state.getErrorState() == VpnStateService.ErrorState.NO_ERROR);
        assertEquals(VpnStateService.State.CONNECTED, state.getState());
    }

    @Test
    public void alwaysOnStartedByTheSystemConnectsWithTheRememberedPassword() throws Exception {
        // Always-on is turned on in its settings screen, and the most recently used profile
        // preference is set to Acme's top gateway, so the service has a profile to pick when the
        // system starts it.
        AlwaysConnectedActivity settings = open(new Intent(app, AlwaysConnectedActivity.class).putExtra("enterpriseName", "Acme"),
                AlwaysConnectedActivity.class);
        settings.findViewById(R.id.toggle_always_on).performClick();
        // the profile an earlier connection left as the most recently used
        EnterpriseDao dao = new EnterpriseDao(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_mru_vpn_profile", dao.getTopGateway(dao.getEnterprise("Acme")).getUuid().toString()).apply();
        // the system starts the VPN service for always-on, which hands the start to the home screen
        tunnel = Robolectric.buildService(SslVpnService.class, new Intent(VpnService.SERVICE_INTERFACE).setClass(app, SslVpnService.class))
                .create().startCommand(0, 1).get();
        // All started activities are drained and only the last is kept; it must carry the
        // START_PROFILE action, which is delivered to the existing home screen with newIntent.
        Intent start = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            start = next;
        }
        assertEquals(app.getPackageName() + ".action.START_PROFILE", start.getAction());
        controller.newIntent(start);
        Intent[] connect = new Intent[1];
        // The start must follow without user input, since the remembered password is used; if the
        // screen asked for the password instead, connect[0] stays null and the assertion fails.
        idleUntil(() -> (connect[0] = nextStarted(SslVpnService.class)) != null);
        assertNotNull("asked for the password instead", connect[0]);
        tunnel.onStartCommand(connect[0], 0, 2);
        idleUntil(() -> state.getState() == VpnStateService.State.CONNECTED);
        assertEquals(VpnStateService.State.CONNECTED, state.getState());
    }

    @Test
    public void optimalGatewayFoundByTheProbeCarriesTheTunnel() throws Exception {
        // Acme's gateways in one group; west is reached at 127.0.0.1
        EnterpriseDao dao = new EnterpriseDao(app);
        JsonObject acme = new Gson().toJsonTree(dao.getEnterprise("Acme")).getAsJsonObject();
        for (JsonElement gateway : acme.getAsJsonObject("gateways").getAsJsonArray("gatewayList")) {
            JsonObject g = gateway.getAsJsonObject();
            g.add("groups", JsonParser.parseString("{\"groupList\":[{\"name\":\"Acme-all\",\"url\":\"localhost\"}]}"));
            if (g.get("name").getAsString().equals("west")) {
                g.add("hosts", JsonParser.parseString("{\"hostList\":[\"127.0.0.1\"]}"));
            }
        }
        dao.saveEnterprise(new Gson().fromJson(acme, Enterprise.class));
        controller.pause().resume();
        connect();
        // as ProbingOptimalGatewayService leaves it when west answers fastest
        ConnectionDao connections = new ConnectionDao(app);
        ConnectionInfo probed = connections.getConnectionInfo("pref_current_connection_info");
        assertEquals("east", probed.getGateway().getName());
        probed.setConnectUrl(GeneralUtils.replaceHostInUrl("127.0.0.1", probed.getConnectUrl(), false));
        probed.setProbedDomain(true);
        connections.saveConnectionInfo(probed, "pref_default_connection_info");
        controller.newIntent(new Intent(app, MainActivity.class).setAction(app.getPackageName() + ".action.START_PROFILE_OPTIMAL"));

        Intent[] connect = new Intent[1];
        idleUntil(() -> (connect[0] = nextStarted(SslVpnService.class)) != null);
        assertEquals("127.0.0.1", connect[0].getStringExtra("gateway_ip"));
        assertEquals(dao.getGatewayByName(dao.getEnterprise("Acme"), "west").getUuid().toString(), connect[0].getStringExtra("_uuid"));
        tunnel.onStartCommand(connect[0], 0, 2);
        idleUntil(() -> "west".equals(text(main.binding.layoutConnected.connectionHeader.tvGatewayName)));
        assertEquals(VpnStateService.State.CONNECTED, state.getState());
    }

    @Test
    public void wrongPasswordAsksForItAgain() throws Exception {
        // Only the stored password is changed; pressing power then opens LoginActivity with
        // is_forbidden, and the tunnel state stays DISABLED.
        EnterpriseDao dao = new EnterpriseDao(app);
        Enterprise acme = dao.getEnterprise("Acme");
        acme.getUser().setPassword("wrong-pass");
        dao.saveEnterprise(acme);
        controller.pause().resume();
        main.binding.powerLayout.powerButton.performClick();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].hasExtra("is_forbidden"));
        assertEquals(VpnStateService.State.DISABLED, state.getState());
    }

    @Test
    public void statusScreensShowTheConnection() throws Exception {
        connect();
        // Each status screen is opened from the intent the previous click started, and open checks
        // that the intent targets the expected class.
        main.binding.header.more.performClick();
        ConnectionStatusActivity status = open(shadowOf(main).getNextStartedActivity(), ConnectionStatusActivity.class);
        assertEquals("Acme", text(status.findViewById(R.id.tv_enterprise_name)));
        assertEquals("east", text(status.findViewById(R.id.tv_gateway_name)));

        status.findViewById(R.id.rl_details).performClick();
        DetailsConnectionStatusActivity details = open(shadowOf(status).getNextStartedActivity(), DetailsConnectionStatusActivity.class);
        assertEquals("AES256-GCM:SHA384", text(details.findViewById(R.id.tv_encryption)));

        status.findViewById(R.id.rl_statistics).performClick();
        StatisticsConnectionStatusActivity stats = open(shadowOf(status).getNextStartedActivity(), StatisticsConnectionStatusActivity.class);
        // The statistics screen fills in after it opens, so the test waits for a non-empty rx
        // value before comparing both counters.
        idleUntil(() -> !text(stats.findViewById(R.id.rx_bytes_value)).isEmpty());
        assertEquals("6 B", text(stats.findViewById(R.id.tx_bytes_value)));
        assertEquals("18 B", text(stats.findViewById(R.id.rx_bytes_value)));

        // The tablet screen is built separately; its statistics view appears only after the click,
        // so rx_bytes may be null until then.
        ConnectionStatusFragmentsActivity tablet = Robolectric.setupActivity(ConnectionStatusFragmentsActivity.class);
        assertEquals("Acme", text(tablet.findViewById(R.id.tv_enterprise_name)));
        tablet.findViewById(R.id.rl_statistics).performClick();
        idleUntil(() -> tablet.findViewById(R.id.rx_bytes) != null && !text(tablet.findViewById(R.id.rx_bytes)).isEmpty());
        assertEquals("18 B", text(tablet.findViewById(R.id.rx_bytes)));
    }

    @Test
    public void certificateWarningLeadsToTheInstallScreenWhichWritesTheLocalCas() throws Exception {
        View warning = main.binding.header.llCertificateWarning;
        // The certificate warning becomes visible some time after start-up. The install screen
        // then writes the CA certificates to the directory CertificateUtils2 returns, and the test
        // waits until it holds two files.
        idleUntil(() -> warning.getVisibility() == View.VISIBLE);
        assertTrue(warning.performClick());
        InstallCaCertificateActivity install = open(shadowOf(main).getNextStartedActivity(), InstallCaCertificateActivity.class);
        install.findViewById(R.id.tv_download_ca_certificate).performClick();
        File folder = new File(CertificateUtils2.getCertificatesDirectory());
        idleUntil(() -> folder.list() != null && folder.list().length == 2);
        assertEquals(2, folder.list().length);
    }

    /** Power button, then SslVpnService run as the system would, until VpnStateService is CONNECTED. */
    private void connect() throws Exception {
        // Waits for CONNECTED and also a positive stored rx byte count, so tests that read
        // statistics find traffic; the service is built from the captured intent and started with
        // startId 1.
        main.binding.powerLayout.powerButton.performClick();
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = nextStarted(SslVpnService.class)) != null);
        assertNotNull("SslVpnService not started", started[0]);
        tunnel = Robolectric.buildService(SslVpnService.class, started[0]).create().startCommand(0, 1).get();
        idleUntil(() -> state.getState() == VpnStateService.State.CONNECTED
                && SaseApplication.getPreferenceStore().getLong("pref_ssl_vpn_stats_rx_bytes", 0) > 0);
        assertEquals(VpnStateService.State.CONNECTED, state.getState());
    }

    /** The next started service of the class; others started on the way are skipped. */
    private Intent nextStarted(Class<?> service) {
        // Each getNextStartedService call removes the intent from the queue, so skipped starts are
        // lost; null means no matching start is queued yet, which idleUntil retries.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Fails if the intent is null or targets another class, then builds, sets up and idles the
     * screen so the work it posted has run before it is returned.
     */
    private static <T extends Activity> T open(Intent intent, Class<T> screen) {
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Takes Object so both findViewById results and binding fields can be passed; a view that is
     * not a TextView throws ClassCastException.
     */
    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown or the latest one is no longer showing;
        // otherwise it returns the dialog_header text.
        return dialog == null || !dialog.isShowing() ? null : text(dialog.findViewById(R.id.dialog_header));
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Default wait of 5000 ms.
        idleUntil(condition, 5000);
    }

    private static void idleUntil(BooleanSupplier condition, int millis) throws InterruptedException {
        // Polls every 20 ms, idling the main looper each round, for at most millis / 20 rounds
        // (5000 gives 250); on timeout it returns quietly after a final idle, so callers assert
        // the condition themselves.
        for (int i = 0; i < millis / 20 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The registration outcome is the MainActivity it starts. */
    private static class NoListener implements ConnectionListener {
        @Override
        public void onStart() {
        }

        @Override
        public void onResponse(Response response, int statusCode) {
        }

        @Override
        public void onFailure(Response response, int statusCode, String message) {
        }

        @Override
        public void onFailure(Throwable t, int statusCode) {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onCompleted() {
        }
    }
}
