/*
 * Builds one X509 trust manager from the entries of AndroidCAStore and LocalCertificateStore. It
 * wraps that manager in an SSLContext and exposes an OkHttp builder, a socket factory and the
 * trust manager, all based on that one manager. All of this is set up once in the constructor, and
 * the getters only return what the constructor made.
 */
package app.network;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

/** Builds an OkHttp client builder that trusts the Android CA store and the local certificate store. */
public final class TrustedSslConfig {

    private final OkHttpClient.Builder clientBuilder;
    SSLSocketFactory socketFactory;
    X509TrustManager trustManager;
    private boolean initialized = false;

    public TrustedSslConfig() {
        try {
            // Passing null skips the optional certificate stream, so only the two device stores
            // feed the trust manager.
            trustManager = createTrustManager(null);

            SSLContext sslContext;
            // The protocol name depends on the API level: below 29 the context is requested for
            // TLS 1.2, and from 29 upward for TLS 1.3.
            if (Build.VERSION.SDK_INT < 29) {
                sslContext = SSLContext.getInstance(TlsVersion.TLS_1_2.javaName());
            } else {
                sslContext = SSLContext.getInstance(TlsVersion.TLS_1_3.javaName());
            }
            // Null key managers mean no client certificate is offered. A null SecureRandom leaves
            // the choice of random source to the default.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            socketFactory = sslContext.getSocketFactory();
        } catch (GeneralSecurityException | IOException e) {
            // Setup failures are rethrown unchecked, so construction either yields a complete
            // configuration or throws.
            throw new RuntimeException(e);
        }

        // The builder is given the same factory and trust manager pair that the getters return.
        clientBuilder = new OkHttpClient.Builder().sslSocketFactory(socketFactory, trustManager);
    }

    private KeyStore loadKeyStore(char[] password) throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from a null stream creates an empty in-memory store. The password is only
            // used for that load.
            keyStore.load(null, password);
            return keyStore;
        } catch (IOException e) {
            // Should never happen!
            throw new AssertionError(e);
        }
    }

    private X509TrustManager createTrustManager(InputStream inputStream)
            throws GeneralSecurityException, IOException {
        KeyStore keyStore = loadKeyStore("password".toCharArray());
        // Certificates from the stream get numeric aliases in stream order: "0", "1", "2" and so
        // on. A stream that yields no certificates is rejected.
        if (inputStream != null) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> certificates =
                    certificateFactory.generateCertificates(inputStream);

            if (certificates.isEmpty()) {
                throw new IllegalArgumentException("expected non-empty set of trusted certificates");
            }

            int index = 0;
            for (Certificate certificate : certificates) {
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificate);
            }
        }

        // Use Android CA store
        KeyStore androidCAStore = KeyStore.getInstance("AndroidCAStore");
        androidCAStore.load(null);

        // Entries are copied alias for alias into the merged store. An alias that already exists
        // is replaced, so a local-store alias that repeats one from the CA store keeps the local
        // entry.
        Enumeration<String> aliases = androidCAStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            KeyStore.Entry cert = androidCAStore.getEntry(alias, null);
            keyStore.setEntry(alias, cert, null);
        }

        // Use Local Certificate Store
        KeyStore localCertificateStore = KeyStore.getInstance("LocalCertificateStore");
        localCertificateStore.load(null);
        Enumeration<String> certificateAliases = localCertificateStore.aliases();
        while (certificateAliases.hasMoreElements()) {
            String alias = certificateAliases.nextElement();
            KeyStore.Entry cert = localCertificateStore.getEntry(alias, null);
            keyStore.setEntry(alias, cert, null);
        }

        // Put loaded trust keys into a TrustManagerFactory
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The factory bases its trust decisions on the merged store.
        trustManagerFactory.init(keyStore);

        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Exactly one manager, of type X509TrustManager, is expected. Anything else aborts with
        // the managers listed in the exception message.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException(
                    "Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }

        return (X509TrustManager) trustManagers[0];
    }

    public OkHttpClient.Builder getClientBuilder() {
        return clientBuilder;
    }

    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }
}
