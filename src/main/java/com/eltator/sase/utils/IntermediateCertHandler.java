/*
 * Builds Retrofit services on an OkHttp client whose hostname verifier inspects the server's
 * certificate chain. For a certificate not matched in the local store, the verifier looks up its
 * Authority Information Access issuer URLs and downloads them in the background. Progress and
 * results go as ResponseType values to the single static listener. CertDownloadCallback uses the
 * static context for the keystore import, so setContext and setListener must run before requests.
 * Issuer URLs come from the parsed AIA extension, or else from the certificate's text form.
 */
package com.eltator.sase.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.network.ApiLogger;
import app.network.CertificateStore;

import com.eltator.sase.apis.RegisterApi;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.Extension;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.strongswan.android.security.TrustedCertificateEntry;

import retrofit2.Retrofit;

public class IntermediateCertHandler {
    private static final String TAG = "IntermediateCertHandler";

    /**
     * Shared with CertDownloadCallback; every status report reads it at that moment and skips
     * reporting when it is null.
     */
    public static CertHandlerListener listener;
    public static Context context;

    static boolean skipVerification;

    public static <S> S createService(Class<S> serviceClass, String baseUrl, boolean skipVerification) {
        Retrofit.Builder builder = new Retrofit.Builder().addConverterFactory(ApiLogger.create());
        IntermediateCertHandler.skipVerification = skipVerification;
        AppLogger.debug(TAG, "createService skip: " + IntermediateCertHandler.skipVerification);
        OkHttpClient.Builder httpClient = IntermediateCertHandler.createUnsafeOkHttpClient();
        // Replaces the verifier set in createUnsafeOkHttpClient. With skipVerification true the
        // chain is not examined. Otherwise verifyPeerChain decides, and it returns false on every
        // path, so the connection is refused after its chain has started any downloads. The lambda
        // uses the captured parameter, not the static field.
        httpClient.hostnameVerifier((hostname, session) -> skipVerification || verifyPeerChain(hostname, session));
        httpClient.readTimeout(10, TimeUnit.SECONDS);
        httpClient.connectTimeout(10, TimeUnit.SECONDS);

        // Retrofit needs a base URL before build(), so an empty baseUrl makes build() throw.
        if (!android.text.TextUtils.isEmpty(baseUrl)) {
            builder.baseUrl(baseUrl);
        }

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE keeps the interceptor in the chain but logs nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        httpClient.addInterceptor(logging);
        builder.client(httpClient.build());
        Retrofit retrofit = builder.build();
        return retrofit.create(serviceClass);

    }

    /**
     * Statuses sent to the listener. CERT_DOWNLOADING means a fetch started, CERT_DOWNLOADED
     * follows a successful import and DOWNLOAD_FAILED covers download or save errors.
     * CERT_IN_LOCAL_STORE means the issuer is already stored, and SSL_PEER_UNVERIFIED means no
     * download was started.
     */
    public enum ResponseType {
        DOWNLOAD_FAILED,
        CERT_IN_LOCAL_STORE,
        CERT_DOWNLOADING,
        CERT_DOWNLOADED,
        SSL_PEER_UNVERIFIED,
        GENERAL_FAILURE
    }

    public interface CertHandlerListener {
        void onStatusChanged(ResponseType status);
    }

    /**
     * Each call makes its own single-thread executor. shutdown still lets the submitted task run,
     * then releases the thread, so several URLs can download in parallel.
     */
    private static void downloadInBackground(String aiaUrl) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> downloadCert(aiaUrl));
        executor.shutdown();
    }

    /**
     * Returns a URL only for a certificate that is not a valid self-signed root and whose text
     * form mentions a CA Issuers entry. Otherwise it returns an empty string, which sends
     * verifyPeerChain to the text-based fallback. getAccessLocation may return null, which
     * TextUtils.isEmpty treats like empty.
     */
    private static String getAiaUrl(TrustedCertificateEntry trustedCertificateEntry) {

        if (!isSelfSignatureValid(trustedCertificateEntry.getCertificate(), trustedCertificateEntry.getCertificate().getSigAlgName())) {
            // Get AIA URL
            if (trustedCertificateEntry.getCertificate().toString().contains("CA Issuers - URI:")) {
                return getAccessLocation(trustedCertificateEntry.getCertificate());
            }
        }

        return "";
    }

    /**
     * Fallback that works on the certificate's toString text. It takes what follows the first CA
     * Issuers - URI: marker, cuts that at OCSP - URI: and extracts URLs from the rest. Returns
     * null for a valid self-signed root or when the marker is absent.
     */
    private static List<String> getAiaUrls(Certificate cert) {

        TrustedCertificateEntry trustedCertificateEntry = new TrustedCertificateEntry(null, (X509Certificate) cert, false);
        if (!isSelfSignatureValid(trustedCertificateEntry.getCertificate(), trustedCertificateEntry.getCertificate().getSigAlgName())) {
            // Get AIA URL
            if (trustedCertificateEntry.getCertificate().toString().contains("CA Issuers - URI:")) {
                String extractedAIA = trustedCertificateEntry.getCertificate().toString().split("CA Issuers - URI:")[1];
                String message = extractedAIA.split("OCSP - URI:")[0];
                return IntermediateCertHandler.extractUrls(message);
            }
        }

        return null;

    }

    public static String getAccessLocation(X509Certificate x509) {
        ASN1ObjectIdentifier caIssuerAccess = X509ObjectIdentifiers.id_ad_caIssuers;
        // getExtensionValue returns the extension wrapped in a DER OCTET STRING, so the bytes are
        // parsed twice: once to unwrap the octet string and once to read the
        // AuthorityInformationAccess inside it.
        byte[] extensionValue = x509.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (extensionValue == null) {
            return null;
        }
        try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(extensionValue);
            ASN1InputStream asn1In = new ASN1InputStream(byteIn);
            org.bouncycastle.asn1.ASN1OctetString octs = (DEROctetString) asn1In.readObject();
            ASN1InputStream octetIn = new ASN1InputStream(octs.getOctets());
            AuthorityInformationAccess authInfoAccess = AuthorityInformationAccess.getInstance(
                    octetIn.readObject());
            AccessDescription[] subjectAccessDescriptions = authInfoAccess.getAccessDescriptions();
            for (int i = 0; i < subjectAccessDescriptions.length; i++) {
                AccessDescription description = subjectAccessDescriptions[i];
                // Only CA Issuers descriptions are considered; the first one holding a URI-form
                // location is returned.
                if (description.getAccessMethod().equals(caIssuerAccess)) {
                    GeneralName generalName = description.getAccessLocation();
                    // tag 6: uniform resource identifier
                    if (generalName.getTagNo() == 6) {
                        // universal tag 22 (IA5String)
                        String url = ((DERIA5String) ((ASN1TaggedObject) generalName.toASN1Primitive()).getBaseUniversal(true, 22))
                                .getString();
                        AppLogger.debug(TAG, "getAccessLocation AIA Url: " + url);
                        return url;
                    }
                }
            }
            asn1In.close();
            octetIn.close();
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception:" + e);
            return null;
        }
        return null;
    }


    public static List<String> extractUrls(String input) {
        List<String> result = new ArrayList<String>();

        String pattern = "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)";

        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        Matcher m = p.matcher(input);
        while (m.find()) {
            result.add(input.substring(m.start(0), m.end(0)));
        }

        return result;
    }

    /**
     * Returns a builder rather than a client so callers can add timeouts and a verifier before
     * building. Any setup exception is rethrown unchecked, so createService fails instead of
     * returning a service.
     */
    public static OkHttpClient.Builder createUnsafeOkHttpClient() {

        try {
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier((hostname, session) -> verifyPeerChain(hostname,session));

            return builder;
        } catch (Exception e) {
            AppLogger.error(TAG, "getUnsafeOkHttpClient Exception: " + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks for an entry whose subject equals this certificate's issuer and whose isTrusted flag
     * is false. A null or empty store gives false, and an exception on any entry stops the scan
     * with false.
     */
    public static boolean isInLocalStore(X509Certificate aiaCert) {
        AppLogger.debug(TAG, "Check certificate in Local keystore");
        CertificateStore certificateStore = new CertificateStore();
        List<TrustedCertificateEntry> trustedCertificateEntries = certificateStore.getTrustedEntries();
        if (trustedCertificateEntries == null || trustedCertificateEntries.isEmpty()) {
            return false;
        }

        for (TrustedCertificateEntry trustedCertificateEntry : trustedCertificateEntries) {
            try {
                X509Certificate certificate = trustedCertificateEntry.getCertificate();
                if (aiaCert.getIssuerDN().equals(certificate.getSubjectDN()) && !trustedCertificateEntry.isTrusted()) {
                    AppLogger.debug(TAG, "Certificate available in Local keystore");
                    return true;
                }
            } catch (Exception e) {
                AppLogger.error(TAG, "Exception isInLocalStore verify: " + e);
                return false;
            }
        }

        return false;
    }
    /**
     * Compares names only; whether the signature really is self-made is checked in
     * isSelfSignatureValid.
     */
    public static boolean isSelfIssued(X509Certificate cert) {
        return ((X500Principal) cert.getSubjectDN()).equals((X500Principal) cert.getIssuerDN());
    }

    /**
     * True only for a self-issued certificate whose signature verifies with its own public key.
     * Any verification exception counts as false. A null algorithm name uses the default provider.
     */
    public static boolean isSelfSignatureValid(X509Certificate cert, String sigAlgName) {
        if (isSelfIssued(cert)) {
            try {
                if (sigAlgName == null) {
                    cert.verify(cert.getPublicKey());
                } else {
                    cert.verify(cert.getPublicKey(), sigAlgName);
                }

                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * The base URL is the download URL plus a trailing slash, because Retrofit needs a base ending
     * in a slash. Passing true keeps the download's own connection from running verifyPeerChain.
     */
    private static void downloadCert(String ipaURL) {
        if (listener != null) {
            listener.onStatusChanged(ResponseType.CERT_DOWNLOADING);
        }

        IntermediateCertHandler.createService(RegisterApi.class, ipaURL + "/", true)
                .downloadCert(ipaURL).enqueue(new CertDownloadCallback());
    }

    /**
     * Walks the peer certificates in order. A certificate whose issuer is already stored reports
     * CERT_IN_LOCAL_STORE and ends the check at once; otherwise each issuer URL found starts a
     * background download. At the end the listener gets CERT_DOWNLOADING if any download started,
     * else SSL_PEER_UNVERIFIED.
     */
    private static boolean verifyPeerChain(String hostname, SSLSession sslSession) {
        boolean networkRetry = false;
        try {
            Certificate[] certificates = sslSession.getPeerCertificates();

            if (certificates != null && certificates.length >= 0) {
                for (Certificate cert : certificates) {
                    String aiaURL;
                    X509Certificate certificateX509 = (X509Certificate) cert;
                    TrustedCertificateEntry trustedCertificateEntry = new TrustedCertificateEntry(null, certificateX509, false);

                    if (!isInLocalStore(trustedCertificateEntry.getCertificate())) {
                        aiaURL = getAiaUrl(trustedCertificateEntry);
                        if (!TextUtils.isEmpty(aiaURL)) {
                            AppLogger.debug(TAG, "AIA URL: " + aiaURL);
                            networkRetry = true;
                            downloadInBackground(aiaURL);
                        } else {
                            // Null means neither source produced an issuer URL, which ends the
                            // check with SSL_PEER_UNVERIFIED without looking at later
                            // certificates.
                            List<String> aiaUrlList = getAiaUrls(cert);
                            if (aiaUrlList == null) {
                                if (listener != null) {
                                    listener.onStatusChanged(ResponseType.SSL_PEER_UNVERIFIED);
                                    return false;
                                }

                                return false;
                            }

                            Log.i(TAG, "AIA URL: " + aiaUrlList);
                            for (String aiaUrl : aiaUrlList) {
                                // Only URLs containing .crt, .cer or r3 are downloaded; the other
                                // URLs in the list are ignored.
                                if(aiaUrl.contains(".crt") || aiaUrl.contains("r3") || aiaUrl.contains(".cer")){
                                    networkRetry = true;
                                    downloadInBackground(aiaUrl);
                                }
                            }
                        }
                    } else {
                        // Notify listener
                        if (listener != null) {
                            listener.onStatusChanged(ResponseType.CERT_IN_LOCAL_STORE);
                        }

                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // An exception, such as SSLPeerUnverifiedException from getPeerCertificates, is logged
            // and falls through to the final status report with whatever downloads had already
            // started.
            AppLogger.error(TAG, "Exception: " + e.getMessage());
        }

        if (listener != null) {
            if (networkRetry) {
                listener.onStatusChanged(ResponseType.CERT_DOWNLOADING);
            } else {
                listener.onStatusChanged(ResponseType.SSL_PEER_UNVERIFIED);
            }
        }

        return false;
    }

    public static void setContext(Context contextL) {
        context = contextL;
    }

    public static void setListener(CertHandlerListener listener1) {
        listener = listener1;
    }

}
