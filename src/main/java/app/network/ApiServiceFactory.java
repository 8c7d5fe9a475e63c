/*
 * Builds Retrofit service proxies over OkHttp, with optional Basic credentials, a choice of
 * response converter and a choice of two TLS client setups. The create methods all lead to
 * buildService. It picks the client builder, adds the auth interceptor, normalises the base URL,
 * turns off redirects and installs a DNS resolver that prefers entries from DnsEntryStore over the
 * system resolver. The trust-all setup passes server chain checks to TrustedSslConfig's trust
 * manager. Its hostname check logs issuer URLs found by extractUrls before running the standard
 * hostname check.
 */
package app.network;

import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Credentials;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;
import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.logging.HttpLoggingInterceptor;

import org.strongswan.android.security.TrustedCertificateEntry;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.eltator.sase.utils.AppLogger;
import com.eltator.sase.utils.DnsEntryStore;

public class ApiServiceFactory {

    public static <S> S createService(
            Class<S> serviceClass, String baseUrl, String userName, String password) {
        return createTrustingService(serviceClass, baseUrl, userName, password, false);
    }

    public static <S> S createTrustingService(
            Class<S> serviceClass, String baseUrl, String userName, String password, boolean trustAll) {
        return createServiceWithOptions(serviceClass, baseUrl, userName, password, trustAll, false);
    }

    /**
     * Credentials are used only when both user name and password are non-empty; a user name alone
     * is dropped and no auth header is sent. When baseUrl is empty or null, buildService sets no
     * base URL, and Retrofit's build() then throws IllegalStateException because Retrofit requires
     * one.
     */
    public static <S> S createServiceWithOptions(
            Class<S> serviceClass, String baseUrl, String userName, String password, boolean trustAll, boolean useGson) {
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            String authToken = Credentials.basic(userName, password);
            return buildService(serviceClass, baseUrl, authToken, trustAll, useGson);
        } else if (!TextUtils.isEmpty(baseUrl)) {
            return buildService(serviceClass, baseUrl, null, trustAll, useGson);
        } else {
            return buildService(serviceClass, null, null, trustAll, useGson);
        }

    }

    public static <S> S buildService(
            Class<S> serviceClass, String baseUrl, String authToken, boolean trustAll,
            boolean useGson) {
        Retrofit.Builder builder = new Retrofit.Builder();
        if (useGson)
            builder.addConverterFactory(GsonConverterFactory.create());
        else
            builder.addConverterFactory(ApiLogger.createConverterFactory());
        OkHttpClient.Builder httpClient;

        ConnectionSpec modernCS = new ConnectionSpec.Builder(ConnectionSpec.RESTRICTED_TLS)
                .tlsVersions(TlsVersion.TLS_1_3, TlsVersion.TLS_1_2)
                .cipherSuites(
                        CipherSuite.TLS_AES_256_GCM_SHA384,
                        CipherSuite.TLS_AES_128_GCM_SHA256,
                        CipherSuite.TLS_AES_128_CCM_SHA256,
                        CipherSuite.TLS_AES_128_CCM_8_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_256_GCM_SHA384,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256
                )
                .build();

        // This builder is configured but never used for the service client
        OkHttpClient.Builder specClient = new OkHttpClient.Builder();
        specClient.connectionSpecs(Arrays.asList(modernCS));
        specClient.callTimeout(10L, TimeUnit.SECONDS);

        // Each call gets a fresh client builder, so the interceptors, DNS and redirect settings
        // added below apply only to this service.
        if (trustAll) {
            httpClient = createTrustAllClientBuilder();
        } else {
            httpClient = createDefaultClientBuilder();
        }
        // Skipped when the builder already holds an interceptor equal to this one, as judged by
        // AuthInterceptor's equals.
        if (!TextUtils.isEmpty(authToken)) {
            AuthInterceptor interceptor = new AuthInterceptor(authToken);
            if (!httpClient.interceptors().contains(interceptor)) {
                httpClient.addInterceptor(interceptor);
            }
        }

        if (!TextUtils.isEmpty(baseUrl)) {
            if (!baseUrl.contains("http://") && !baseUrl.contains("https://")) {
                baseUrl = "https://" + baseUrl;
            }
            if (!baseUrl.substring(baseUrl.length() - 1).equals("/")) {
                baseUrl = baseUrl + "/";
                builder.baseUrl(baseUrl);
            } else {
                builder.baseUrl(baseUrl);
            }
        }

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        httpClient.addInterceptor(logging);
        // With redirects off, a 3xx response reaches the Retrofit callback as it is, including
        // redirects between http and https.
        httpClient.setFollowRedirects$okhttp(false);
        httpClient.setFollowSslRedirects$okhttp(false);
        // Each lookup reads DnsEntryStore again, so a stored entry takes effect on the next
        // connection without rebuilding the client. A non-empty stored value goes to
        // InetAddress.getAllByName, which returns an IP literal without a query. A missing or
        // empty entry falls back to Dns.SYSTEM.
        httpClient.dns(new Dns() {
            @Override
            public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                DnsEntryStore storedDnsEntries = new DnsEntryStore();
                String hostIp = storedDnsEntries.get(hostname);

                if (!TextUtils.isEmpty(hostIp)) {
                    AppLogger.debugAtLevel2("ApiServiceController", "DNS Host: " + hostname + " Entry: " + hostIp);
                    return Arrays.asList(InetAddress.getAllByName(hostIp));
                } else {
                    return SYSTEM.lookup(hostname);
                }

            }
        });

        builder.client(httpClient.build());
        Retrofit retrofit = builder.build();
        return retrofit.create(serviceClass);
    }

    public static List<String> extractUrls(String input) {
        List<String> result = new ArrayList<>();

        String pattern = "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)";

        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        Matcher m = p.matcher(input);
        while (m.find()) {
            int matchStart = m.start(0);
            int matchEnd = m.end(0);
            result.add(input.substring(matchStart, matchEnd));
        }

        return result;
    }

    public static OkHttpClient.Builder createDefaultClientBuilder() {
        TrustedSslConfig sslConfig = new TrustedSslConfig();
        OkHttpClient.Builder httpClient = sslConfig.getClientBuilder();

        return httpClient;
    }

    /**
     * checkClientTrusted accepts any client chain, while server chains still go through
     * TrustedSslConfig's trust manager. Errors while building the SSLContext are wrapped in a
     * RuntimeException. Errors inside the verifier come later, during handshakes, and are not
     * caught here.
     */
    public static OkHttpClient.Builder createTrustAllClientBuilder() {
        try {
            // Create a trust manager that validates server chains as the default client does
            final X509TrustManager defaultTrust = new TrustedSslConfig().getTrustManager();
            final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(final java.security.cert.X509Certificate[] chain,
                                               final String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(final java.security.cert.X509Certificate[] chain,
                                               final String authType) throws CertificateException {
                    defaultTrust.checkServerTrusted(chain, authType);
                }

                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return defaultTrust.getAcceptedIssuers();
                }
            }};

            // Install the trust manager
            final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
            // Create an ssl socket factory with our trust manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // OkHttp must be given the same trust manager that backs the socket factory, so it
            // receives the wrapper that delegates to defaultTrust.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            // getPeerCertificates throws SSLPeerUnverifiedException for an unverified peer.
            // sneakyThrow lets that checked exception leave verify unwrapped, so the connection
            // attempt fails instead of verify returning false.
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s , SSLSession sslSession)
                {
                    try
                    {
                        final Certificate[] peerCertificates = sslSession.getPeerCertificates();
                        if (peerCertificates != null && peerCertificates.length >= 0)
                        {
                            for (int i = 0; i < peerCertificates.length; i++)
                            {
                                TrustedCertificateEntry trustedCertificateEntry = new TrustedCertificateEntry(null , (X509Certificate) peerCertificates[i] , false);
                                // Searches the certificate's toString text. When the marker is
                                // present, the text after its first occurrence is scanned for
                                // URLs, which are only logged and never affect the result.
                                if (trustedCertificateEntry.getCertificate().toString().contains("CA Issuers - URI:"))
                                {
                                    String caIssuer = trustedCertificateEntry.getCertificate().toString().split("CA Issuers - URI:")[1];
                                    Log.i("ApiServiceController" , "peerCertificates: " + extractUrls(caIssuer));
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        throw sneakyThrow(e);
                    }

                    // The outcome rests only on OkHttp's standard host name check against the
                    // certificate.
                    return OkHostnameVerifier.INSTANCE.verify(s, sslSession);
                }
            });
            return builder;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is unchecked and erased at run time, so the original exception is thrown
        // as it is while the compiler treats it as unchecked. The RuntimeException return type
        // exists only so that callers can write "throw sneakyThrow(e)".
        throw (E) thrown;
    }
}
