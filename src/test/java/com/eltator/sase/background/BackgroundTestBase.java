package com.eltator.sase.background;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.connection.dao.ConnectionDao;
import app.connection.dao.EnterpriseDao;
import app.network.ApiServiceFactory;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.apis.ConnectApi;
import com.eltator.sase.models.entities.ConnectionInfo;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.responses.TunnelResponse;
import com.eltator.sase.utils.GeneralUtils;
import com.eltator.sase.utils.PreferenceStore;
import com.google.gson.Gson;

import devicestubs.DeviceRunner;

import enterprise.EnterpriseServer;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import org.strongswan.android.utils.CertificateUtils;

/**
 * Shared set-up of the background-job tests: the app, its stores, the enterprise "Acme" of the
 * replacement server, and helpers that wait as the host would.
 */
@RunWith(DeviceRunner.class)
public abstract class BackgroundTestBase {
    static final String CURRENT = "pref_current_connection_info";
    static final String PKG = "com.verizon.trustedconnection";

    Application app;
    PreferenceStore prefs;
    /** What the replacement server printed while it ran. */
    final StringBuffer serverLog = new StringBuffer();
    private PrintStream console;

    @Before
    public void setUpBase() {
        app = RuntimeEnvironment.getApplication();
        prefs = SaseApplication.getPreferenceStore();
        // A device that has accepted the policy, which stores the device id
        prefs.put("pref_device_mac", "K7-17-65-43-21-09");
    }

    /**
     * Starts the replacement server on its fixed ports (run under flock /tmp/server.lock) and
     * makes the app trust it.
     */
    void startServer() throws Exception {
        console = System.out;
        System.setOut(new PrintStream(console, true) {
            @Override
            public void println(String line) {
                serverLog.append(line).append('\n');
                super.println(line);
            }
        });
        EnterpriseServer.start(8443, 443, 80);
        trustServer();
    }

    @After
    public void stopServer() throws Exception {
        if (console != null) {
            EnterpriseServer.stop();
            System.setOut(console);
        }
    }

    /** Saves enterprise Acme (server localhost:8443, gateways west and east) with the given applicationControl JSON. */
    void saveEnterprise(String applicationControl) {
        new EnterpriseDao(app).saveEnterprise(new Gson().fromJson("{\"enterpriseName\":\"Acme\",\"serverUrl\":"
                + "\"localhost:8443\",\"applicationControl\":" + applicationControl + ",\"gateways\":{\"gatewayList\":"
                + "[{\"name\":\"west\",\"uuid\":\"7d8a3c2e-0000-4000-8000-000000000001\",\"hosts\":{\"hostList\":[\"west\"]}},"
                + "{\"name\":\"east\",\"uuid\":\"7d8a3c2e-0000-4000-8000-000000000002\",\"hosts\":{\"hostList\":[\"east\"]}}]}}",
                Enterprise.class));
    }

    /** Saves the current connection of alice to Acme's gateway west. */
    ConnectionInfo saveConnection(boolean trusted, TunnelResponse tunnel) {
        ConnectionInfo info = new Gson().fromJson("{\"enterpriseName\":\"Acme\",\"username\":\"alice\","
                + "\"connectUrl\":\"localhost:8443\",\"gatewayFqdn\":\"127.0.0.1\",\"eipPostureInterval\":15,"
                + "\"metricInterval\":5,\"gateway\":{\"name\":\"west\",\"uuid\":\"7d8a3c2e-0000-4000-8000-000000000001\"}}",
                ConnectionInfo.class);
        info.setTrustedNetwork(trusted);
        info.setTunnelResponse(tunnel);
        new ConnectionDao(app).saveConnectionInfo(info, CURRENT);
        return info;
    }

    /** Imports the CA certificates the app ships, as PolicyActivity does, so it trusts the server. */
    void trustServer() throws Exception {
        for (String name : new String[]{"versa_root", "versa_intermediate"}) {
            try (InputStream in = app.getAssets().open("certificate/" + name + ".pem")) {
                new CertificateUtils(app).storeCertificate(name,
                        (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
        }
    }

    /** Opens a gateway session for alice on the replacement server, as the connect flow does. */
    TunnelResponse login(String privateIp) throws Exception {
        String body = ApiServiceFactory.createService(ConnectApi.class, "localhost:8443", "alice", "alice-pass")
                .login(privateIp, null, null, null, "Acme", "alice", true, "Android", "14", "7.5.16", "", "", "alice@Acme",
                        null, null, null, null, 2, "test", null).execute().body();
        return GeneralUtils.parseXml(body, TunnelResponse.class);
    }

    /** Puts the device on Wi-Fi with the given private address. */
    void setNetwork(String ip) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(ip + "/16"));
        shadowOf(cm).setLinkProperties(network, lp);
    }

    /** The next activity the app starts, waiting up to 15 s while idling the main looper. */
    Intent awaitActivity() {
        Intent[] started = {null};
        idleUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 15000);
        assertNotNull("no activity started", started[0]);
        return started[0];
    }

    /** The JobParameters the system hands a JobService for the given job id. */
    static JobParameters jobParameters(int jobId) throws Exception {
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = c.getParameterTypes();
            if (types.length > 1) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == boolean.class ? false : types[i] == int.class ? 0 : null;
                }
                c.setAccessible(true);
                JobParameters params = (JobParameters) c.newInstance(args);
                ReflectionHelpers.setField(params, "jobId", jobId);
                return params;
            }
        }
        throw new AssertionError("no JobParameters constructor");
    }

    static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
