package enterprise;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the enterprise's portal and gateway servers (registration, sign-in, profile,
 * gateway login, keep-alive, posture, metrics, password reset and WebSocket notifications), which
 * can't be had here. Host side only: the tests start it in-process, the README starts it with
 * {@link #main}. It listens on this machine only (127.0.0.1).
 * <p>
 * Its state is the config file enterprise.json beside this class (directory from the system
 * property "enterprise.dir", default stubs/host/enterprise) plus what clients send: sign-in
 * attempts, one-time codes, registered devices, tunnel sessions, posture uploads. Replies are XML
 * in the app's model shape (element = property name, a list = repeated element), password-reset
 * replies JSON. TLS uses pki/server.key and pki/server.pem, chained to the CA certificates the app
 * ships in src/main/assets/certificate/ (see pki/make-pki.sh); it sends its own certificate without
 * the intermediate, an incomplete chain that a client completes from the certificate's issuer
 * address (AIA), which the plain HTTP port serves. That port also answers the captive-portal probe,
 * with a redirect to its portal page while the captive portal is on (captivePortal in
 * enterprise.json, or {@link #captivePortal}) and that page has not been visited since. One-time
 * codes are printed on the console (and kept for {@link #lastCode}). As the gateways' tunnel end it
 * accepts plain TCP on their TLS/DTLS ports, as the tunnel-engine stand-in (ShadowSslVpnService)
 * speaks no VPN protocol: it answers the first bytes with one line and holds the connection until
 * it stops.
 */
public final class EnterpriseServer {
    /** The app's browser-sign-in callback, used when a request names none. */
    static final String DEFAULT_CALLBACK = "com.example.trustedconnection://secureAccessClient";
    static final String SERVICES = "/secure-access/services/";

    /** Handler threads, daemons so a test JVM can end while a server runs. */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "enterprise-server");
        t.setDaemon(true);
        return t;
    });

    private static EnterpriseServer running;

    private final Config config;
    private final String server;
    private final byte[] intermediateDer;
    private final String caPems;
    private final SSLContext tls;
    private HttpsServer https;
    private HttpServer http;
    private Notifier notifier;
    private final List<ServerSocket> tunnelPorts = new ArrayList<>();
    private final Set<Socket> tunnels = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Login> logins = new ConcurrentHashMap<>();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> postures = new ConcurrentHashMap<>();
    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();
    private volatile boolean maintenance;
    private volatile boolean captivePortal;
    private String portalPage;

    /** The config file's shape; applicationControl and gateways are copied into profiles. */
    static final class Config {
        String enterpriseName;
        String version;
        String isp;
        String preferredIKEIDType;
        boolean eipSupport;
        List<String> trustedNetworks = new ArrayList<>();
        int keepaliveInterval = 60;
        int otpLifetimeSeconds = 300;
        int passwordMaxAgeDays = 90;
        /** At start: the probe redirects to the captive portal's page until it is visited. */
        boolean captivePortal;
        Client resetClient;
        List<User> users = new ArrayList<>();
        JsonObject applicationControl;
        JsonArray gateways;
    }

    /** A config user; kind is BASIC, OTP, TOTP, TOTP_EMAIL or BROWSER. */
    static final class User {
        String name;
        String password;
        String kind;
        String email;
        /** Base32 TOTP key of TOTP and TOTP_EMAIL users, handed out in the otpauth URI. */
        String totpSecret;
        /** Days since the password was last set, at start; with passwordMaxAgeDays gives its expiry. */
        int passwordAgeDays;
        transient LocalDate passwordChanged;
    }

    /** The password-reset client's Basic credentials. */
    static final class Client {
        String id;
        String secret;
    }

    /** A sign-in attempt: password (or browser/MDM) done, then the second factor if the kind has one. */
    static final class Login {
        final String id = token();
        final long created = System.nanoTime();
        User user;
        boolean gateway;
        boolean authenticated;
        boolean complete;
        String callback;
    }

    /** A one-time code sent to a user. */
    record Code(String uid, User user, String value, long expires) {
    }

    /** A registered device; cookie and regToken go out in its profile. */
    record Device(String cookie, String regToken, User user, String deviceId, String deviceName, String mac) {
    }

    /** A tunnel session opened by a gateway login. */
    record Session(String cookie, String sessionToken, User user) {
    }

    private EnterpriseServer(int httpsPort) throws Exception {
        Path dir = Paths.get(System.getProperty("enterprise.dir", "stubs/host/enterprise"));
        server = "localhost:" + httpsPort;
        String json = Files.readString(dir.resolve("enterprise.json")).replace("${server}", server);
        config = new Gson().fromJson(json, Config.class);
        for (User u : config.users) {
            users.put(u.name.toLowerCase(Locale.ROOT), u);
            u.passwordChanged = LocalDate.now().minusDays(u.passwordAgeDays);
        }
        captivePortal = config.captivePortal;
        Path assets = dir.resolve("../../../src/main/assets/certificate").normalize();
        String rootPem = Files.readString(assets.resolve("versa_root.pem"));
        String intermediatePem = Files.readString(assets.resolve("versa_intermediate.pem"));
        caPems = rootPem.trim() + "\n" + intermediatePem.trim() + "\n";
        intermediateDer = pemBody(intermediatePem);
        tls = sslContext(dir.resolve("pki"));
    }

    /** Binds and starts every listener; on failure the caller stops what was bound. */
    private void listen(int httpsPort, int wssPort, int httpPort) throws Exception {
        InetAddress local = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(local, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", ex -> handle(ex, true));
        https.setExecutor(WORKERS);
        https.start();
        if (httpPort > 0) {
            portalPage = "http://127.0.0.1" + (httpPort == 80 ? "" : ":" + httpPort) + "/captive-portal";
            http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
            http.createContext("/", ex -> handle(ex, false));
            http.setExecutor(WORKERS);
            http.start();
        }
        for (JsonElement g : config.gateways) {
            for (String kind : new String[]{"tls", "dtls"}) {
                JsonObject ssl = g.getAsJsonObject().getAsJsonObject(kind);
                int port = ssl == null ? 0 : ssl.get("port").getAsInt();
                if (port > 0 && tunnelPorts.stream().noneMatch(t -> t.getLocalPort() == port)) {
                    ServerSocket ss = new ServerSocket();
                    ss.setReuseAddress(true);
                    tunnelPorts.add(ss);
                    ss.bind(new InetSocketAddress(local, port));
                    WORKERS.execute(() -> acceptTunnels(ss));
                }
            }
        }
        notifier = new Notifier(new InetSocketAddress(local, wssPort));
        notifier.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        notifier.setReuseAddr(true);
        notifier.start();
        if (!notifier.started.await(10, TimeUnit.SECONDS) || notifier.failure != null) {
            throw new IOException("WebSocket port " + wssPort + " not bound", notifier.failure);
        }
    }

    /** Starts HTTPS (portal, gateway, reset) and WSS (notifications) on 127.0.0.1. */
    public static synchronized void start(int httpsPort, int wssPort) throws Exception {
        start(httpsPort, wssPort, 0);
    }

    /**
     * As {@link #start(int, int)}, plus plain HTTP on httpPort (0 = none) for the captive-portal
     * probe and the intermediate certificate. Waits until all are listening.
     */
    public static synchronized void start(int httpsPort, int wssPort, int httpPort) throws Exception {
        stop();
        EnterpriseServer s = new EnterpriseServer(httpsPort);
        running = s;
        try {
            s.listen(httpsPort, wssPort, httpPort);
        } catch (Exception e) {
            stop();
            throw e;
        }
        log("listening: https://" + s.server + SERVICES + ", wss://localhost:" + wssPort
                + (httpPort > 0 ? ", http://127.0.0.1:" + httpPort + "/" : "") + ", tunnels on " + s.tunnelPorts.size()
                + " port(s) for " + s.config.enterpriseName);
    }

    /** Stops the running server, if any; its state is dropped. */
    public static synchronized void stop() throws InterruptedException {
        if (running != null) {
            if (running.https != null) {
                running.https.stop(0);
            }
            if (running.http != null) {
                running.http.stop(0);
            }
            running.tunnelPorts.forEach(EnterpriseServer::closeQuietly);
            running.tunnels.forEach(EnterpriseServer::closeQuietly);
            if (running.notifier != null) {
                running.notifier.stop(1000);
            }
            running = null;
        }
    }

    /** The last one-time code sent to the user (registration, gateway or password reset), or null. */
    public static String lastCode(String username) {
        return running == null ? null : running.lastCodes.get(username.toLowerCase(Locale.ROOT));
    }

    /** Pushes a re-auth request to the user's notification sockets (null = all); returns how many. */
    public static int pushReauth(String username, String message) {
        JsonObject reauth = new JsonObject();
        reauth.addProperty("message", message);
        JsonObject n = new JsonObject();
        n.add("reauth", reauth);
        return running.notifier.push(username, n);
    }

    /** Turns the captive portal in front of the probe on or off (it starts as enterprise.json says). */
    public static void captivePortal(boolean on) {
        running.captivePortal = on;
    }

    /** Switches maintenance on or off and tells every socket; gateway calls answer 503 while on. */
    public static int pushMaintenance(boolean on) {
        running.maintenance = on;
        JsonObject n = new JsonObject();
        n.addProperty("maintenanceMode", on ? "enabled" : "disabled");
        return running.notifier.push(null, n);
    }

    /**
     * Pushes a general notification (title "head by module", shown timeoutSeconds) to the user's
     * sockets (null = all); its dismiss link is this server's notification acknowledgement.
     */
    public static int pushNotification(String username, String head, String module, String body, int timeoutSeconds) {
        JsonObject n = new JsonObject();
        n.addProperty("head", head);
        n.addProperty("module", module);
        n.addProperty("body", body);
        n.addProperty("timeout", timeoutSeconds);
        JsonObject md = new JsonObject();
        md.addProperty("name", "Enterprise");
        md.addProperty("val", running.config.enterpriseName);
        JsonArray mdList = new JsonArray();
        mdList.add(md);
        JsonObject metadata = new JsonObject();
        metadata.add("mdList", mdList);
        n.add("metadata", metadata);
        JsonObject url = new JsonObject();
        url.addProperty("ok", "https://" + running.server + SERVICES + "notification?action=ack&id=" + token());
        n.add("url", url);
        return running.notifier.push(username, n);
    }

    /**
     * Runs the server until "quit" on standard input (at the end of input it keeps running).
     * Arguments: HTTPS port (default 8443), WSS port (443: the app's notification URL has no port)
     * and HTTP probe port (80; 0 = none). Console commands: reauth USER|* MESSAGE,
     * maintenance on|off, notify USER|* HEAD|MODULE|BODY.
     */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, args.length > 1 ? Integer.parseInt(args[1]) : 443,
                args.length > 2 ? Integer.parseInt(args[2]) : 80);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) {
                stop();
                return;
            }
            String[] w = line.trim().split(" ", 3);
            String who = w.length > 1 && !w[1].equals("*") ? w[1] : null;
            if (w[0].equals("reauth") && w.length == 3) {
                log("re-auth sent to " + pushReauth(who, w[2]) + " socket(s)");
            } else if (w[0].equals("maintenance") && w.length == 2) {
                log("maintenance sent to " + pushMaintenance(w[1].equals("on")) + " socket(s)");
            } else if (w[0].equals("notify") && w.length == 3 && w[2].split("\\|").length == 3) {
                String[] t = w[2].split("\\|");
                log("notification sent to " + pushNotification(who, t[0], t[1], t[2], 30) + " socket(s)");
            } else if (!line.isBlank()) {
                log("commands: reauth USER|* MESSAGE, maintenance on|off, notify USER|* HEAD|MODULE|BODY, quit");
            }
        }
    }

    // ---------------------------------------------------------------- tunnel end

    private void acceptTunnels(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket c = ss.accept();
                tunnels.add(c);
                WORKERS.execute(() -> carryTunnel(c));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers the client's first bytes with one line, then reads until either side closes. */
    private void carryTunnel(Socket c) {
        log("tunnel connection on port " + c.getLocalPort());
        try (c) {
            byte[] buffer = new byte[1500];
            boolean answered = false;
            while (c.getInputStream().read(buffer) > 0) {
                if (!answered) {
                    c.getOutputStream().write(("tunnel up at " + config.enterpriseName + "\n").getBytes(StandardCharsets.UTF_8));
                    answered = true;
                }
            }
        } catch (IOException e) {
            // the client or stop() closed it
        } finally {
            tunnels.remove(c);
            log("tunnel connection closed");
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex, boolean secure) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/") && !secure && captivePortal) {
                ex.getResponseHeaders().set("Location", portalPage);
                send(ex, 302, "text/plain", "sign in at " + portalPage);
            } else if (path.equals("/captive-portal") && !secure) {
                captivePortal = false;
                send(ex, 200, "text/html", "<html><body>Signed in to the network</body></html>");
            } else if (path.equals("/")) {
                send(ex, 200, "text/plain", "online");
            } else if (path.equals(SERVICES + "certs/intermediate.crt")) {
                reply(ex, 200, "application/pkix-cert", intermediateDer);
            } else if (!secure) {
                send(ex, 404, "text/plain", "not found");
            } else if (path.equals(SERVICES + "portal")) {
                portal(ex, q, body);
            } else if (path.equals(SERVICES + "gateway")) {
                gateway(ex, q, body);
            } else if (path.equals(SERVICES + "signin")) {
                signIn(ex, ex.getRequestMethod().equals("POST") ? query(new String(body, StandardCharsets.UTF_8)) : q);
            } else if (path.startsWith(SERVICES + "reset/")) {
                reset(ex, path.substring((SERVICES + "reset/").length()), q, body);
            } else if (path.equals(SERVICES + "notification") && "ack".equals(q.get("action"))) {
                log("notification " + q.get("id") + " dismissed");
                send(ex, 200, "text/plain", "acknowledged");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            log("error: " + e);
            xml(ex, 500, message("Internal error"));
        } finally {
            ex.close();
        }
    }

    /** Registration portal: discover, preregister, register, register_otp_gen/verify, autopreregister, eip. */
    private void portal(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
        String action = q.getOrDefault("action", "");
        if (!config.enterpriseName.equalsIgnoreCase(q.getOrDefault("ent_name", ""))) {
            xml(ex, 404, message("Enterprise " + q.get("ent_name") + " is not known"));
            return;
        }
        User user = users.get(q.getOrDefault("username", "").toLowerCase(Locale.ROOT));
        if (action.equals("discover")) {
            xml(ex, 200, discovery(ex, q));
            return;
        }
        if (user == null) {
            xml(ex, 401, message("Sign-in required"));
            return;
        }
        if (body.length > 0) {
            postures.put(user.name + "/" + q.get("device_id"), new String(body, StandardCharsets.UTF_8));
            log("posture of " + user.name + " (" + body.length + " bytes) stored");
        }
        switch (action) {
            case "eip" -> xml(ex, 200, message("Posture accepted"));
            case "register" -> {
                if (!passwordOk(ex, user)) {
                    xml(ex, 403, message("Invalid username or password"));
                    return;
                }
                Login login = newLogin(user, false, q);
                login.authenticated = true;
                JsonObject r = new JsonObject();
                r.addProperty("requestID", login.id);
                r.addProperty("reauth", false);
                xml(ex, 200, r);
            }
            case "preregister", "autopreregister" -> {
                Device device = devices.get(q.getOrDefault("cookie", ""));
                if (device != null && device.user() == user) {
                    xml(ex, 200, profile(ex, device, ""));
                    return;
                }
                if (action.equals("autopreregister")) {
                    xml(ex, 401, message("Sign-in required"));
                    return;
                }
                Login login = findLogin(q.getOrDefault("uuid", ""), user, false, false);
                if (login == null) {
                    login = findLogin(q.getOrDefault("reqid", ""), user, false, false);
                }
                if (login == null && mdmOk(ex, user)) {
                    login = newLogin(user, false, q);
                    login.authenticated = true;
                }
                if (login == null && user.kind.equals("BROWSER")) {
                    login = newLogin(user, false, q);
                }
                if (login == null) {
                    xml(ex, 401, message("Sign-in required"));
                } else if (!login.authenticated) {
                    browserRedirect(ex, login, "preRegister");
                } else if (login.complete || !hasSecondFactor(user)) {
                    xml(ex, 200, profile(ex, register(user, q), login.id));
                } else {
                    xml(ex, 200, challenge(user, login));
                }
            }
            case "register_otp_gen" -> {
                Login login = findLogin(q.getOrDefault("reqid", ""), user, false, true);
                if (login == null || !user.kind.equals("OTP")) {
                    xml(ex, 403, message("No one-time code may be sent"));
                    return;
                }
                xml(ex, 200, otpGen(user, login));
            }
            case "register_otp_verify" -> {
                Login login = findLogin(q.getOrDefault("reqid", ""), user, false, true);
                if (login == null || !secondFactorOk(user, q.get("otp"), q.get("uid"))) {
                    xml(ex, 400, message("Invalid OTP"));
                    return;
                }
                login.complete = true;
                xml(ex, 200, profile(ex, register(user, q), login.id));
            }
            default -> xml(ex, 400, message("Unknown action " + action));
        }
    }

    /** Gateway: discover, discover_gateway, login, prelogin, otp_gen, otp_verify, keepalive, metrics, eip. */
    private void gateway(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
        String action = q.getOrDefault("action", "");
        if (!config.enterpriseName.equalsIgnoreCase(q.getOrDefault("ent_name", ""))) {
            xml(ex, 404, message("Enterprise " + q.get("ent_name") + " is not known"));
            return;
        }
        if (maintenance && !action.equals("keepalive")) {
            xml(ex, 503, message("Gateway under maintenance"));
            return;
        }
        User user = users.get(q.getOrDefault("username", "").toLowerCase(Locale.ROOT));
        switch (action) {
            case "discover" -> xml(ex, 200, discovery(ex, q));
            case "discover_gateway" -> {
                JsonObject r = new JsonObject();
                r.add("redirection", nodes());
                xml(ex, 200, r);
            }
            case "keepalive" -> {
                Session s = sessions.get(q.getOrDefault("auth_token", ""));
                JsonObject code = new JsonObject();
                code.addProperty("code", !maintenance && s != null && s.user() == user ? 200 : 403);
                JsonObject r = new JsonObject();
                r.add("keepAlive", code);
                xml(ex, 200, r);
            }
            default -> {
                if (user == null) {
                    xml(ex, action.equals("prelogin") ? 401 : 403, message("Invalid username or password"));
                } else if (action.equals("eip") || action.equals("metrics")) {
                    if (body.length > 0) {
                        postures.put(user.name + "/" + q.get("device_id"), new String(body, StandardCharsets.UTF_8));
                    }
                    log(action + " from " + user.name + (action.equals("metrics") ? ": rtt " + q.get("rtt") + ", tunnel " + q.get("tunnel_ip") : ""));
                    xml(ex, 200, message(action.equals("eip") ? "Posture accepted" : "Metrics recorded"));
                } else if (action.equals("login") || action.equals("prelogin")) {
                    gatewayLogin(ex, q, user, action.equals("prelogin"));
                } else if (action.equals("otp_gen")) {
                    Login login = findLogin("", user, true, true);
                    if (login == null || !user.kind.equals("OTP")) {
                        xml(ex, 403, message("No one-time code may be sent"));
                    } else {
                        xml(ex, 200, otpGen(user, login));
                    }
                } else if (action.equals("otp_verify")) {
                    Login login = findLogin("", user, true, true);
                    if (login == null || !secondFactorOk(user, q.get("otp"), q.get("uid"))) {
                        xml(ex, 400, message("Invalid OTP"));
                    } else {
                        logins.remove(login.id);
                        xml(ex, 200, tunnel(user, q));
                    }
                } else {
                    xml(ex, 400, message("Unknown action " + action));
                }
            }
        }
    }

    /**
     * Gateway login/prelogin: a signed-in browser uuid, the MDM header or Basic credentials open a
     * session (after the second factor for OTP/TOTP users); browser users without one are sent to
     * the sign-in page; prelogin without credentials answers 401.
     */
    private void gatewayLogin(HttpExchange ex, Map<String, String> q, User user, boolean pre) throws IOException {
        Login browser = findLogin(q.getOrDefault("uuid", ""), user, true, false);
        if (browser != null && browser.complete || pre && mdmOk(ex, user)) {
            xml(ex, 200, tunnel(user, q));
        } else if (passwordOk(ex, user) && !user.kind.equals("BROWSER")) {
            if (!hasSecondFactor(user)) {
                xml(ex, 200, tunnel(user, q));
                return;
            }
            newLogin(user, true, q).authenticated = true;
            JsonObject methods = new JsonObject();
            if (user.kind.equals("OTP")) {
                methods.addProperty("oneTimePassword", true);
            } else {
                JsonObject totp = new JsonObject();
                totp.addProperty("status", true);
                methods.add("timeBasedOtp", totp);
            }
            JsonObject r = new JsonObject();
            r.add(pre ? "preLogin" : "login", methods);
            xml(ex, 200, r);
        } else if (user.kind.equals("BROWSER")) {
            browserRedirect(ex, browser != null ? browser : newLogin(user, true, q), "preLogin");
        } else if (ex.getRequestHeaders().getFirst("Authorization") == null && pre) {
            xml(ex, 401, message("Authentication required"));
        } else {
            xml(ex, 403, message("Invalid username or password"));
        }
    }

    /** Browser sign-in page: GET shows the form, POST checks it and redirects to the app's callback. */
    private void signIn(HttpExchange ex, Map<String, String> f) throws IOException {
        Login login = logins.get(f.getOrDefault("uuid", ""));
        if (login == null) {
            send(ex, 404, "text/html", "<html><body>Sign-in expired</body></html>");
            return;
        }
        String error = "";
        if (ex.getRequestMethod().equals("POST")) {
            if (login.user.name.equalsIgnoreCase(f.getOrDefault("username", ""))
                    && login.user.password.equals(f.get("password"))) {
                login.authenticated = true;
                login.complete = true;
                log("browser sign-in of " + login.user.name + " done");
                String cb = login.callback + (login.callback.contains("?") ? "&" : "?") + "uuid=" + login.id;
                ex.getResponseHeaders().set("Location", cb);
                send(ex, 302, "text/html", "<html><body><a href=\"" + cb + "\">Continue</a></body></html>");
                return;
            }
            error = "<p>Wrong user name or password</p>";
        }
        send(ex, 200, "text/html", "<html><body><h1>" + esc(config.enterpriseName) + " sign-in</h1>" + error
                + "<form method=\"POST\" action=\"" + SERVICES + "signin\"><input type=\"hidden\" name=\"uuid\" value=\""
                + login.id + "\"><input name=\"username\" value=\"" + esc(login.user.name) + "\">"
                + "<input type=\"password\" name=\"password\"><button type=\"submit\">Sign in</button></form></body></html>");
    }

    /** Password reset (JSON): otp and password with a reg token, reset-otp and reset-password with the client's credentials. */
    private void reset(HttpExchange ex, String step, Map<String, String> q, byte[] body) throws IOException {
        JsonObject in = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        boolean withToken = step.equals("otp") || step.equals("password");
        User user;
        if (withToken) {
            String[] basic = basic(ex);
            user = basic == null ? null : users.get(basic[0].toLowerCase(Locale.ROOT));
            Device device = devices.values().stream().filter(d -> d.regToken().equals(q.get("reg_token"))).findFirst().orElse(null);
            if (user == null || !user.password.equals(basic[1]) || device == null || device.user() != user) {
                json(ex, 401, error("unauthorized", "Invalid credentials or registration token"));
                return;
            }
        } else {
            String[] basic = basic(ex);
            if (basic == null || !basic[0].equals(config.resetClient.id) || !basic[1].equals(config.resetClient.secret)) {
                json(ex, 401, error("unauthorized", "Invalid client credentials"));
                return;
            }
            user = byEmail(in.has("email") ? in.get("email").getAsString() : "");
            if (user == null) {
                json(ex, 404, error("not_found", "No such user"));
                return;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("username", user.email != null ? user.email : user.name);
        if (step.equals("otp") || step.equals("reset-otp")) {
            issueCode(user, "password reset");
            data.addProperty("expiryCount", config.otpLifetimeSeconds);
        } else if (step.equals("password") || step.equals("reset-password")) {
            String otp = in.has("secureCode") ? in.get("secureCode").getAsString() : in.has("otp") ? in.get("otp").getAsString() : "";
            String password = in.has("password") ? in.get("password").getAsString() : "";
            if (!codeOk(user, otp, null)) {
                json(ex, 400, error("invalid_otp", "Invalid OTP"));
                return;
            }
            if (password.length() < 8) {
                json(ex, 400, error("weak_password", "The password needs at least 8 characters"));
                return;
            }
            user.password = password;
            user.passwordChanged = LocalDate.now();
            log("password of " + user.name + " changed");
        } else {
            json(ex, 404, error("not_found", "Unknown step " + step));
            return;
        }
        JsonObject r = new JsonObject();
        r.add("data", data);
        json(ex, 200, r);
    }

    // ---------------------------------------------------------------- replies

    private JsonObject discovery(HttpExchange ex, Map<String, String> q) {
        JsonObject c = new JsonObject();
        c.addProperty("eipSupport", config.eipSupport);
        c.addProperty("isp", config.isp);
        c.addProperty("publicIpAddress", ex.getRemoteAddress().getAddress().getHostAddress());
        c.addProperty("preferredIKEIDType", config.preferredIKEIDType);
        JsonObject r = new JsonObject();
        r.add("capabilities", c);
        r.addProperty("onTrustedNetwork", trusted(q.get("private_ip")));
        return r;
    }

    /** The second-factor request after a password: OTP, TOTP with its otpauth URI, or TOTP by e-mail. */
    private JsonObject challenge(User user, Login login) {
        JsonObject c = new JsonObject();
        if (user.kind.equals("OTP")) {
            c.addProperty("oneTimePassword", true);
        } else {
            JsonObject totp = new JsonObject();
            totp.addProperty("status", true);
            String uri = "otpauth://totp/" + enc(config.enterpriseName) + ":" + enc(user.name) + "?secret=" + user.totpSecret
                    + "&issuer=" + enc(config.enterpriseName) + "&algorithm=SHA1&digits=6&period=30";
            if (user.kind.equals("TOTP")) {
                totp.addProperty("uri", uri);
            } else {
                totp.addProperty("email", user.email);
                log("mail to " + user.email + ": scan " + uri);
            }
            c.add("timeBasedOtp", totp);
        }
        JsonObject r = new JsonObject();
        r.addProperty("requestID", login.id);
        r.add("capabilities", c);
        return r;
    }

    private JsonObject otpGen(User user, Login login) {
        JsonObject gen = new JsonObject();
        gen.addProperty("uid", issueCode(user, login.gateway ? "gateway login" : "registration").uid());
        JsonObject r = new JsonObject();
        r.addProperty("requestID", login.id);
        r.add("otpGen", gen);
        return r;
    }

    /** The enterprise profile for a registered device: the config's policy and gateways plus the user's details. */
    private JsonObject profile(HttpExchange ex, Device device, String requestId) {
        JsonObject u = new JsonObject();
        u.addProperty("name", device.user().name);
        u.addProperty("regToken", device.regToken());
        u.addProperty("passwordExpires", device.user().passwordChanged.plusDays(config.passwordMaxAgeDays).toString());
        u.addProperty("changePassword", false);
        JsonArray list = new JsonArray();
        for (JsonElement g : config.gateways) {
            JsonObject gw = g.getAsJsonObject().deepCopy();
            if (!gw.has("caCertificate")) {
                gw.addProperty("caCertificate", caPems);
            }
            list.add(gw);
        }
        JsonObject gateways = new JsonObject();
        gateways.add("gatewayList", list);
        JsonObject r = new JsonObject();
        r.addProperty("requestID", requestId);
        r.addProperty("enterpriseName", config.enterpriseName);
        r.addProperty("version", config.version);
        r.addProperty("publicIp", ex.getRemoteAddress().getAddress().getHostAddress());
        r.addProperty("isp", config.isp);
        r.addProperty("cookie", device.cookie());
        r.add("user", u);
        if (config.eipSupport) {
            r.add("eipAgentProfile", new JsonObject());
        }
        r.add("applicationControl", config.applicationControl.deepCopy());
        r.add("gateways", gateways);
        return r;
    }

    /** Opens a tunnel session and describes it (TunnelResponse). */
    private JsonObject tunnel(User user, Map<String, String> q) {
        Session s = new Session(token(), token(), user);
        sessions.put(s.cookie(), s);
        log("tunnel session for " + user.name + " opened");
        JsonObject r = new JsonObject();
        r.addProperty("trustedNetwork", trusted(q.get("private_ip")));
        r.addProperty("keepaliveInterval", String.valueOf(config.keepaliveInterval));
        r.addProperty("cookie", s.cookie());
        r.addProperty("sessionToken", s.sessionToken());
        r.addProperty("tunnelPassword", token());
        r.add("redirection", nodes());
        return r;
    }

    /** The gateways as redirection nodes: their hosts (as addresses, without the API port) and names. */
    private JsonObject nodes() {
        JsonArray nodeList = new JsonArray();
        for (JsonElement g : config.gateways) {
            JsonObject node = new JsonObject();
            node.add("wanAddresses", new JsonObject());
            JsonArray wan = new JsonArray();
            for (JsonElement host : g.getAsJsonObject().getAsJsonObject("hosts").getAsJsonArray("hostList")) {
                wan.add(host.getAsString().replaceFirst(":\\d+$", ""));
            }
            node.getAsJsonObject("wanAddresses").add("wanAddressList", wan);
            node.add("domain", g.getAsJsonObject().get("name"));
            nodeList.add(node);
        }
        JsonObject nodes = new JsonObject();
        nodes.add("nodeList", nodeList);
        JsonObject r = new JsonObject();
        r.add("nodes", nodes);
        return r;
    }

    private void browserRedirect(HttpExchange ex, Login login, String element) throws IOException {
        String location = "https://" + server + SERVICES + "signin?uuid=" + login.id;
        JsonObject redirect = new JsonObject();
        redirect.addProperty("uuid", login.id);
        redirect.addProperty("location", location);
        redirect.addProperty("method", "GET");
        JsonObject r = new JsonObject();
        r.addProperty("requestID", login.id);
        r.add(element, redirect);
        ex.getResponseHeaders().set("Location", location);
        xml(ex, 307, r);
    }

    private static JsonObject message(String text) {
        JsonObject r = new JsonObject();
        r.addProperty("message", text);
        return r;
    }

    private static JsonObject error(String error, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("error", error);
        r.addProperty("message", message);
        return r;
    }

    // ---------------------------------------------------------------- state

    private Login newLogin(User user, boolean gateway, Map<String, String> q) {
        Login login = new Login();
        login.user = user;
        login.gateway = gateway;
        login.callback = q.getOrDefault("cb_url", "").isEmpty() ? DEFAULT_CALLBACK : q.get("cb_url");
        logins.put(login.id, login);
        return login;
    }

    /** The login by id, or without one (fallback) the user's latest signed-in one of the kind. */
    private Login findLogin(String id, User user, boolean gateway, boolean fallback) {
        Login login = logins.get(id);
        if (login != null && login.user == user && login.gateway == gateway) {
            return login;
        }
        if (!fallback) {
            return null;
        }
        Login found = null;
        for (Login l : logins.values()) {
            if (l.user == user && l.gateway == gateway && l.authenticated && (found == null || l.created > found.created)) {
                found = l;
            }
        }
        return found;
    }

    private Device register(User user, Map<String, String> q) {
        Device d = new Device(token(), token(), user, q.get("device_id"), q.get("device_name"), q.get("device_mac"));
        devices.put(d.cookie(), d);
        log("device " + d.deviceName() + " (" + d.deviceId() + ") registered for " + user.name);
        return d;
    }

    private Code issueCode(User user, String purpose) {
        String value = String.valueOf(100000 + random.nextInt(900000));
        Code code = new Code(token(), user, value, System.currentTimeMillis() + config.otpLifetimeSeconds * 1000L);
        codes.put(code.uid(), code);
        lastCodes.put(user.name.toLowerCase(Locale.ROOT), value);
        log("one-time code for " + user.name + " (" + purpose + "): " + value + ", valid " + config.otpLifetimeSeconds + " s");
        return code;
    }

    /** True for an unexpired code sent to the user (with that uid, if given); the code is used up. */
    private boolean codeOk(User user, String value, String uid) {
        for (Code c : codes.values()) {
            if (c.user() == user && c.value().equals(value) && (uid == null || c.uid().equals(uid))
                    && c.expires() > System.currentTimeMillis()) {
                codes.remove(c.uid());
                return true;
            }
        }
        return false;
    }

    private static boolean hasSecondFactor(User user) {
        return user.kind.equals("OTP") || user.kind.startsWith("TOTP");
    }

    private boolean secondFactorOk(User user, String otp, String uid) {
        if (otp == null) {
            return false;
        }
        if (user.kind.equals("OTP")) {
            return codeOk(user, otp.trim(), uid);
        }
        long now = System.currentTimeMillis() / 1000;
        for (long t = now - 30; t <= now + 30; t += 30) {
            if (totp(user.totpSecret, t).equals(otp.trim())) {
                return true;
            }
        }
        return false;
    }

    private boolean passwordOk(HttpExchange ex, User user) {
        String[] basic = basic(ex);
        return basic != null && basic[0].equalsIgnoreCase(user.name) && basic[1].equals(user.password);
    }

    /** The MDM header: "Basic " + SHA-256 hex of base64("enterprise:user"), no password. */
    private boolean mdmOk(HttpExchange ex, User user) {
        try {
            String b64 = Base64.getEncoder().encodeToString((config.enterpriseName + ":" + user.name).getBytes(StandardCharsets.ISO_8859_1));
            byte[] d = MessageDigest.getInstance("SHA-256").digest(b64.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("Basic ");
            for (byte x : d) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString().equals(ex.getRequestHeaders().getFirst("Authorization"));
        } catch (Exception e) {
            return false;
        }
    }

    private User byEmail(String email) {
        for (User u : config.users) {
            if (u.name.equalsIgnoreCase(email) || email.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    /** True when the IPv4 address is in one of the config's trusted networks (CIDR). */
    private boolean trusted(String ip) {
        if (ip == null || !ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
            return false;
        }
        for (String net : config.trustedNetworks) {
            String[] p = net.split("/");
            int bits = Integer.parseInt(p[1]);
            long mask = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
            if ((ipv4(ip) & mask) == (ipv4(p[0]) & mask)) {
                return true;
            }
        }
        return false;
    }

    private static long ipv4(String ip) {
        long v = 0;
        for (String part : ip.split("\\.")) {
            v = v << 8 | Integer.parseInt(part);
        }
        return v;
    }

    // ---------------------------------------------------------------- codes and tokens

    /** The RFC 6238 code (HMAC-SHA1, 30 s steps, 6 digits) of a base32 secret at epochSeconds. */
    public static String totp(String base32Secret, long epochSeconds) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(unbase32(base32Secret), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(epochSeconds / 30).array());
            int o = h[h.length - 1] & 0xf;
            int bin = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final String B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private static byte[] unbase32(String s) {
        s = s.replace("=", "").toUpperCase(Locale.ROOT);
        byte[] out = new byte[s.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int n = 0;
        for (char c : s.toCharArray()) {
            buffer = buffer << 5 | B32.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out[n++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }

    private static String token() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    // ---------------------------------------------------------------- HTTP, XML, TLS helpers

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static String[] basic(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Basic ")) {
            return null;
        }
        try {
            String s = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.ISO_8859_1);
            int i = s.indexOf(':');
            return i < 0 ? null : new String[]{s.substring(0, i), s.substring(i + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Writes the object as XML under a "response" root (see {@link #toXml}). */
    private static void xml(HttpExchange ex, int status, JsonObject o) throws IOException {
        StringBuilder sb = new StringBuilder();
        toXml(sb, "response", o);
        send(ex, status, "application/xml", sb.toString());
    }

    /** An object becomes an element with a child per property; an array, one element per item. */
    static void toXml(StringBuilder sb, String name, JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                toXml(sb, name, item);
            }
            return;
        }
        sb.append('<').append(name).append('>');
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> p : e.getAsJsonObject().entrySet()) {
                toXml(sb, p.getKey(), p.getValue());
            }
        } else if (!e.isJsonNull()) {
            sb.append(esc(e.getAsString()));
        }
        sb.append("</").append(name).append('>');
    }

    private static void json(HttpExchange ex, int status, JsonObject o) throws IOException {
        send(ex, status, "application/json", o.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        reply(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        String action = query(ex.getRequestURI().getRawQuery()).get("action");
        log(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (action == null ? "" : "?action=" + action) + " -> " + status);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static byte[] pemBody(String pem) {
        return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
    }

    /** TLS with pki/server.key and server.pem alone (no intermediate: see the class comment). */
    private static SSLContext sslContext(Path pki) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(pemBody(Files.readString(pki.resolve("server.key")))));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate[] chain = {cf.generateCertificate(Files.newInputStream(pki.resolve("server.pem")))};
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", key, new char[0], chain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void log(String line) {
        System.out.println("[enterprise] " + line);
    }

    /** The notification WebSocket: a client names its session (sess_token); pushes go to matching sockets. */
    private final class Notifier extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Notifier(InetSocketAddress address) {
            super(address);
        }

        int push(String username, JsonObject notification) {
            StringBuilder sb = new StringBuilder("<response>");
            toXml(sb, "notifications", notification);
            String xml = sb.append("</response>").toString();
            int n = 0;
            for (WebSocket ws : getConnections()) {
                Session s = ws.getAttachment();
                if (s != null && (username == null || s.user().name.equalsIgnoreCase(username))) {
                    ws.send(xml);
                    n++;
                }
            }
            return n;
        }

        @Override
        public void onOpen(WebSocket ws, ClientHandshake handshake) {
            String path = handshake.getResourceDescriptor();
            Map<String, String> q = query(path.contains("?") ? path.substring(path.indexOf('?') + 1) : "");
            Session s = sessions.values().stream().filter(x -> x.sessionToken().equals(q.get("sess_token"))).findFirst().orElse(null);
            if (s == null || !s.user().name.equalsIgnoreCase(q.getOrDefault("username", ""))) {
                log("notification socket refused: no such session");
                ws.close(1008, "unknown session");
                return;
            }
            ws.setAttachment(s);
            log("notification socket of " + s.user().name + " open (tunnel " + q.get("tunnel_ip") + ")");
        }

        @Override
        public void onMessage(WebSocket ws, String message) {
            log("notification socket says: " + message);
        }

        @Override
        public void onClose(WebSocket ws, int code, String reason, boolean remote) {
            log("notification socket closed: " + code);
        }

        @Override
        public void onError(WebSocket ws, Exception e) {
            if (ws == null) {
                failure = e;
                started.countDown();
            }
            log("notification socket error: " + e);
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
