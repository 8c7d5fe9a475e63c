package devicestubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the device's system CA store (the "AndroidCAStore" KeyStore type that Android's
 * security provider offers and the host JVM lacks). Used only by the host side, the tests and the
 * start, never by main code: they call {@link #install()} before the app builds its TLS clients
 * (TrustedSslConfig) or lists CA certificates (TrustedCertificateManager).
 * <p>
 * Read-only, like the device's store seen by an app: it holds the JVM's default trusted CAs as
 * trusted-certificate entries under "system:&lt;n&gt;" aliases, and no "user:" entries.
 */
public final class DeviceCaStore extends Provider {
    /** The KeyStore type, as Android names it. */
    public static final String TYPE = "AndroidCAStore";

    private DeviceCaStore() {
        super("DeviceCaStore", "1.0", "The JVM's trusted CAs as the device's system CA store");
        put("KeyStore." + TYPE, Store.class.getName());
    }

    /** Adds the provider to the JVM once; later calls do nothing. */
    public static synchronized void install() {
        if (Security.getProvider("DeviceCaStore") == null) {
            Security.addProvider(new DeviceCaStore());
        }
    }

    /** The store: the JVM default trust manager's accepted issuers, read on load. */
    public static final class Store extends KeyStoreSpi {
        private final Map<String, X509Certificate> certs = new LinkedHashMap<>();

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            certs.clear();
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                int n = 0;
                for (X509Certificate cert : ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()) {
                    certs.put("system:" + n++, cert);
                }
            } catch (Exception e) {
                throw new IllegalStateException("JVM trust store unreadable", e);
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return certs.get(alias);
        }

        @Override
        public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
            return certs.containsKey(alias) && entryClass == KeyStore.TrustedCertificateEntry.class;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            X509Certificate cert = certs.get(alias);
            return cert == null ? null : new KeyStore.TrustedCertificateEntry(cert);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, X509Certificate> e : certs.entrySet()) {
                if (e.getValue().equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return certs.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(certs.keySet());
        }

        @Override
        public int engineSize() {
            return certs.size();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return certs.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return certs.containsKey(alias) ? new Date(0) : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("the system CA store is read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("the system CA store is read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("the system CA store is read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("the system CA store is read-only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the system CA store is read-only");
        }
    }
}
