/*
 * Compares CA certificates from the trust manager's LOCAL source against its USER and SYSTEM
 * sources, and reports the result to a listener from a background thread. The constructor reloads
 * the trust manager and reads cached certificates from EnterpriseDao. setListener must come before
 * loadInBackground: without a listener nothing is reported and the executor is never shut down.
 */
package app.network;

import android.net.http.SslCertificate;

import com.eltator.sase.SaseApplication;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.security.TrustedCertificateEntry;

import app.callbacks.CertificateListener;
import app.connection.dao.EnterpriseDao;

public class CertificateStore {
    /**
     * Only LOCAL triggers the comparison in notifyCertificatesLoaded; with any other source the
     * loop finds nothing and reports no untrusted certificate.
     */
    TrustedCertificateManager.TrustedCertificateSource source = TrustedCertificateManager.TrustedCertificateSource.LOCAL;
    CertificateListener listener;
    HashSet<SslCertificate> certificateCache;
    TrustedCertificateManager certManager;

    public CertificateStore() {
        EnterpriseDao enterpriseDao = new EnterpriseDao(SaseApplication.getAppContext());
        certificateCache = enterpriseDao.getCaCertificates();
        initManager();
    }

    private void initManager() {
        TrustedCertificateManager.getInstance().reset();
        certManager = TrustedCertificateManager.getInstance().load();
    }

    /**
     * In connect mode the loop stops at the first LOCAL certificate with no match and reports only
     * true or false. Otherwise it collects every unmatched certificate under keys 1, 2, 3 and so
     * on: LOCAL certificates A (matched), B and C give {1: B, 2: C}, in whatever order the
     * Hashtable yields them.
     */
    private void notifyCertificatesLoaded(boolean connect, ExecutorService pool) {
        boolean hasUntrustedCertificate = false;
        HashMap<Integer, X509Certificate> certs = new HashMap<>();
        int index = 1;
        for (Map.Entry<String, X509Certificate> entry : certManager.getCACertificates(source).entrySet()) {
            if (source.name().equalsIgnoreCase(TrustedCertificateManager.TrustedCertificateSource.LOCAL.name())) {
                if (!hasMatchingCertificate(entry.getValue())) {
                    if (connect) {
                        hasUntrustedCertificate = true;
                        break;
                    } else {
                        hasUntrustedCertificate = true;
                        certs.put(index, entry.getValue());
                        index++;
                    }
                }
            }
        }

        if (listener != null) {
            if (connect)
                listener.onCertificateCheckResult(hasUntrustedCertificate);
            else
                listener.onCertificatesLoaded(certs);
            // Shutting down after the single task lets the worker thread exit; this is reached
            // only when a listener is set.
            pool.shutdown();
        }
    }

    //Getter
    public HashSet<SslCertificate> getCertificateCache() {
        return certificateCache;
    }

    public List<TrustedCertificateEntry> getTrustedEntries() {
        Hashtable<String, X509Certificate> trustedEntries = certManager.getCACertificates(source);
        List<TrustedCertificateEntry> certificateEntries = new ArrayList<>();
        for (Map.Entry<String, X509Certificate> entry : trustedEntries.entrySet()) {
            TrustedCertificateEntry trustedCertificateEntry = new TrustedCertificateEntry(entry.getKey(), entry.getValue(), false);
            certificateEntries.add(trustedCertificateEntry);
        }
        return certificateEntries;
    }

    //Thread Publisher
    public void loadInBackground(boolean connect) {
        // Each call makes a new single-thread executor, so overlapping calls run on separate
        // threads.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(() -> notifyCertificatesLoaded(connect, pool));
    }


    //Certificate Comparing
    public boolean hasMatchingCertificate(X509Certificate addCert) {
        // USER entries are merged first and SYSTEM entries second, so a SYSTEM entry replaces a
        // USER entry with the same alias. The comparison uses Certificate.equals, which matches on
        // encoded form, and returns true on the first hit.
        Hashtable<String, X509Certificate> certs = certManager.getCACertificates(TrustedCertificateManager.TrustedCertificateSource.USER);
        certs.putAll(certManager.getCACertificates(TrustedCertificateManager.TrustedCertificateSource.SYSTEM));
        boolean hasMatchingCertificate = false;
        for (Map.Entry<String, X509Certificate> entry : certs.entrySet()) {
            if (entry.getValue().equals(addCert)) {
                hasMatchingCertificate = true;
                break;
            }
        }
        return hasMatchingCertificate;
    }

    //Listener
    public void setListener(CertificateListener listener) {
        this.listener = listener;
    }
}
