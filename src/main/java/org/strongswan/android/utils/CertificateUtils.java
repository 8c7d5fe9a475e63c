/*
 * Imports, stores and looks up X.509 certificates and keys in the KeyStore of type
 * LocalCertificateStore. PEM text is split into single certificates, and each is parsed and stored
 * with a null alias; an input stream is parsed and stored the same way. After each successful
 * store the TrustedCertificateManager instance is reset. Each KeyStore method here loads the store
 * before use and catches its own exceptions, logging them instead of throwing.
 */
package org.strongswan.android.utils;

import android.content.Context;
import android.text.TextUtils;

import com.eltator.sase.utils.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.strongswan.android.logic.TrustedCertificateManager;

public class CertificateUtils {

    private static final String TAG = "CertificateUtils";

    Context context;

    public CertificateUtils(Context context) {
        this.context = context;
    }

    /**
     * handleCertificate calls this for each split piece. A piece that fails to parse is skipped
     * and nothing is stored for it.
     */
    private void storeCertificate(String cert) {
        X509Certificate certObject = parseCertificate(cert);
        if (certObject != null) {
            storeCertificate(null, certObject);
        }
    }

    public X509Certificate getCertificateByAlias(String alias) {
        X509Certificate cert = null;
        try {
            KeyStore ks = KeyStore.getInstance("LocalCertificateStore");
            // Loading with a null stream and password initializes the store, which KeyStore
            // requires before any entry can be read.
            ks.load(null, null);
            cert = (X509Certificate) ks.getCertificate(alias);
        } catch (Exception e) {
            AppLogger.error(TAG, "getCertificateByAlias: Exception: " + e);
        }
        return cert;
    }

    public X509Certificate[] getCertificatesByAlias(String alias) {
        X509Certificate[] certs = null;
        try {
            KeyStore ks = KeyStore.getInstance("LocalCertificateStore");
            ks.load(null, null);
            Certificate[] chain = ks.getCertificateChain(alias);
            // An unknown alias gives a null chain, and reading its length throws; the exception is
            // caught, so the method returns null rather than an empty array.
            int length = chain.length;
            certs = new X509Certificate[length];
            for (int i = 0; i < length; i++) {
                certs[i] = (X509Certificate) chain[i];
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "getCertificatesByAlias: Exception: " + e);
            certs = null;
        }
        return certs;
    }

    public PrivateKey getKeyByAlias(String alias) {
        PrivateKey key = null;
        try {
            KeyStore ks = KeyStore.getInstance("LocalCertificateStore");
            ks.load(null, null);
            // The key is requested with a null password. An unknown alias or any failure leaves
            // the result null.
            key = (PrivateKey) ks.getKey(alias, null);
        } catch (Exception e) {
            AppLogger.error(TAG, "getKeyByAlias: Exception: " + e);
        }
        return key;
    }

    /**
     * Null or empty input stores nothing. Otherwise each certificate found by splitCertificate is
     * parsed and stored on its own, so one bad piece does not stop the rest.
     */
    public void handleCertificate(String allCerts) {
        if (!TextUtils.isEmpty(allCerts)) {
            List<String> certs = splitCertificate(allCerts);
            for (String cert : certs) {
                storeCertificate(cert);
            }
        }
    }

    public void importCertificate(final InputStream is) {
        X509Certificate certObject = parseCertificate(is);
        if (certObject == null) {
            return;
        }

        storeCertificate(certObject);
    }

    public X509Certificate parseCertificate(String cert) {
        if (!TextUtils.isEmpty(cert)) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream bis = new ByteArrayInputStream(cert.getBytes());
                X509Certificate certificate = (X509Certificate) cf.generateCertificate(bis);
                return certificate;
            } catch (CertificateException e) {
                AppLogger.error(TAG, "parseCertificate: CertificateException: " + e);
            }
        }
        return null;
    }

    public List<String> splitCertificate(String allCerts) {
        List<String> certs = new ArrayList<>();
        if (!TextUtils.isEmpty(allCerts)) {
            // Example: "-----BEGIN CERTIFICATE-----X-----BEGIN CERTIFICATE-----Y" splits into "",
            // "X" and "Y". The empty leading piece is dropped and the other two get the delimiter
            // back, giving two certificates.
            String delimiter = "-----BEGIN CERTIFICATE-----";
            String[] split = allCerts.split(delimiter);
            if (split.length > 1) {
                for (String cert : split) {
                    if (!TextUtils.isEmpty(cert)) {
                        // Splitting removes the delimiter, so it is put back to leave each piece a
                        // complete PEM block that the X.509 factory can read.
                        certs.add(delimiter + cert);
                    }
                }
            } else {
                // With no delimiter present, the whole text is kept as one candidate for parsing.
                certs.add(allCerts);
            }
        }
        return certs;
    }

    /**
     * A null alias is passed straight to setCertificateEntry. The reset after it runs only if the
     * store succeeded.
     */
    public void storeCertificate(String alias, X509Certificate certObject) {
        try {
            KeyStore ks = KeyStore.getInstance("LocalCertificateStore");
            ks.load(null, null);
            ks.setCertificateEntry(alias, certObject);
            TrustedCertificateManager.getInstance().reset();
        } catch (Exception e) {
            AppLogger.error(TAG, "storeCertificate: Exception: " + e);
        }
    }

    public X509Certificate parseCertificate(final InputStream is) {
        X509Certificate certObject = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            certObject = (X509Certificate) cf.generateCertificate(is);
        } catch (CertificateException e) {
            AppLogger.error(TAG, "parseCertificate: CertificateException: " + e);
        }
        return certObject;
    }

    /**
     * Follows the same steps as the public two-argument store with a null alias, but reports
     * success or failure as a boolean.
     */
    private boolean storeCertificate(X509Certificate certObject) {
        try {
            KeyStore ks = KeyStore.getInstance("LocalCertificateStore");
            ks.load(null, null);
            ks.setCertificateEntry(null, certObject);
            TrustedCertificateManager.getInstance().reset();
            return true;
        } catch (Exception e) {
            AppLogger.error(TAG, "storeCertificate: Exception: " + e);
            return false;
        }
    }
}
