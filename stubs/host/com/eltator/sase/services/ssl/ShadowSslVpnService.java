package com.eltator.sase.services.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stands in for the tunnel engine (the device-side native library "androidbridge") behind
 * SslVpnService's three native methods. Host side only: a Robolectric shadow for the tests and
 * the start (under Robolectric System.loadLibrary is a no-op), configured together with
 * ShadowVpnServiceBuilder. It speaks no VPN protocol and carries no packets: per session it opens
 * a plain TCP connection to the gateway host and port it is given (TLS or DTLS alike), configures
 * a fixed interface through the BuilderAdapter, and reports through SslVpnService's callbacks:
 * connected, cipher, the bytes it writes (one greeting line) and reads, CONNECT_FAILED when the
 * gateway can't be reached, GENERIC_ERROR when the interface can't be established and PEER_CLOSED
 * when the gateway closes the connection. Stop closes the socket and joins the session thread,
 * which closes its interface.
 */
@Implements(value = SslVpnService.class, isInAndroidSdk = false)
public class ShadowSslVpnService extends ShadowVpnService {

    /** Interface settings the stand-in pushes, as a gateway would. */
    static final String TUNNEL_ADDRESS = "10.255.0.2";
    static final String DNS_SERVER = "10.255.0.1";
    static final String ROUTE = "10.255.0.0";
    static final int ROUTE_PREFIX = 16;
    static final int MTU = 1400;
    /** OpenSSL name, as the engine reports it; the details screen shows "AES256-GCM:SHA384". */
    static final String CIPHER = "ECDHE-RSA-AES256-GCM-SHA384";
    static final byte[] GREETING = "HELLO\n".getBytes(StandardCharsets.US_ASCII);
    private static final int CONNECT_TIMEOUT_MS = 5000;

    @RealObject
    private SslVpnService service;

    private Socket socket;
    private Thread thread;
    private volatile boolean stopping;

    /**
     * Protects the transport socket, then connects and runs the session on its own thread, so
     * failures arrive through updateStatus as the engine's do. Returns 0 (started).
     */
    @Implementation
    protected int sslVpnJniStart(SslVpnService.BuilderAdapter builder, int serviceType, String gw,
                                 int port, int type, String username, String password,
                                 String custName, String logPath, String logLevel) {
        Socket session = new Socket();
        // A JVM socket exposes no descriptor number, so -1 stands for it; under Robolectric
        // VpnService.protect is a no-op whatever the number. It runs on the caller's thread, which
        // does not hold the service lock that protect_socket takes.
        service.protect_socket(-1);
        synchronized (this) {
            stopping = false;
            socket = session;
            thread = new Thread(() -> runSession(session, builder, gw, port), "tunnel-stand-in");
            thread.start();
        }
        return 0;
    }

    /**
     * Called with the service lock held; it may still wait for the session thread, as that
     * thread never takes the lock.
     */
    @Implementation
    protected void sslVpnJniStop(int flag) {
        Socket session;
        Thread sessionThread;
        synchronized (this) {
            stopping = true;
            session = socket;
            sessionThread = thread;
            socket = null;
            thread = null;
        }
        closeQuietly(session);
        if (sessionThread != null) {
            try {
                sessionThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Implementation
    protected int sslVpnJniGetMtu() {
        return MTU;
    }

    private void runSession(Socket session, SslVpnService.BuilderAdapter builder, String gw, int port) {
        try {
            session.connect(new InetSocketAddress(gw, port), CONNECT_TIMEOUT_MS);
        } catch (IOException | IllegalArgumentException e) {
            closeQuietly(session);
            if (!stopping) {
                service.updateStatus(SslVpnService.STATE_SSL_VPN_CONNECT_FAILED);
            }
            return;
        }
        int tun = -1;
        try {
            builder.addAddress(TUNNEL_ADDRESS, 32);
            builder.addDnsServer(DNS_SERVER);
            builder.addRoute(ROUTE, ROUTE_PREFIX);
            builder.setMtu(MTU);
            tun = builder.establish();
            if (tun == -1) {
                service.updateStatus(SslVpnService.STATE_GENERIC_ERROR);
                return;
            }
            service.updateStatus(SslVpnService.STATE_SSL_VPN_CONNECTED);
            service.currentCipher(CIPHER);
            session.getOutputStream().write(GREETING);
            service.updateStatTx(GREETING.length);
            InputStream in = session.getInputStream();
            byte[] buffer = new byte[MTU];
            int length;
            while ((length = in.read(buffer)) > 0) {
                service.updateStatRx(length);
            }
            if (!stopping) {
                service.updateStatus(SslVpnService.STATE_SSL_VPN_PEER_CLOSED);
            }
        } catch (IOException e) {
            if (!stopping) {
                service.updateStatus(SslVpnService.STATE_SSL_VPN_PEER_CLOSED);
            }
        } finally {
            closeQuietly(session);
            ShadowVpnServiceBuilder.close(tun);
        }
    }

    private static void closeQuietly(Socket session) {
        if (session != null) {
            try {
                session.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
