package app.callbacks;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * Answers of CertificateStore: the certificates still to be trusted, keyed from 1, or, when only
 * checking before a connect, whether any is untrusted. The check has a default body so that
 * listeners which only load certificates need not implement it.
 */
public interface CertificateListener {
    void onCertificatesLoaded(HashMap<Integer, X509Certificate> certificates);

    default void onCertificateCheckResult(boolean hasUntrustedCertificate) {
    }
}
