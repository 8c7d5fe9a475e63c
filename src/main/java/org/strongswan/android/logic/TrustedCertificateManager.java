package org.strongswan.android.logic;

import com.eltator.sase.utils.AppLogger;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Loads and caches the CA certificates by source: SYSTEM and USER from the Android CA store
 * (aliases "system:..." and "user:..."), LOCAL from the app's LocalCertificateStore. reset drops
 * the cache; the next load or lookup reads the stores again.
 */
public class TrustedCertificateManager {

    private static final String TAG = "TrustedCertificateManager";
    private static final TrustedCertificateManager INSTANCE = new TrustedCertificateManager();

    /**
     * Sources in this order; dialogs pass LOCAL by its ordinal.
     */
    public enum TrustedCertificateSource {
        SYSTEM,
        USER,
        LOCAL
    }

    private final Map<TrustedCertificateSource, Hashtable<String, X509Certificate>> mCerts =
            new EnumMap<>(TrustedCertificateSource.class);
    private boolean mLoaded;

    public static TrustedCertificateManager getInstance() {
        return INSTANCE;
    }

    public synchronized void reset() {
        mLoaded = false;
    }

    /**
     * Reads the stores unless they are cached already. A store that cannot be read (e.g. no
     * Android CA store on the host) leaves its sources empty.
     */
    public synchronized TrustedCertificateManager load() {
        if (!mLoaded) {
            for (TrustedCertificateSource source : TrustedCertificateSource.values()) {
                mCerts.put(source, new Hashtable<>());
            }
            loadStore("AndroidCAStore");
            loadStore("LocalCertificateStore");
            mLoaded = true;
        }
        return this;
    }

    private void loadStore(String type) {
        try {
            KeyStore store = KeyStore.getInstance(type);
            store.load(null, null);
            for (String alias : Collections.list(store.aliases())) {
                Certificate cert = store.getCertificate(alias);
                TrustedCertificateSource source = !type.equals("AndroidCAStore") ? TrustedCertificateSource.LOCAL
                        : alias.startsWith("system:") ? TrustedCertificateSource.SYSTEM
                        : alias.startsWith("user:") ? TrustedCertificateSource.USER : null;
                if (source != null && cert instanceof X509Certificate) {
                    mCerts.get(source).put(alias, (X509Certificate) cert);
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "cannot load " + type + ": " + e);
        }
    }

    /**
     * A copy of the source's certificates by alias, so callers may change it.
     */
    public synchronized Hashtable<String, X509Certificate> getCACertificates(TrustedCertificateSource source) {
        load();
        return new Hashtable<>(mCerts.get(source));
    }
}
