package org.strongswan.android.security;

import java.security.Provider;

/**
 * Provides the "LocalCertificateStore" KeyStore type: the CA certificates the app imports,
 * kept in its files dir (see LocalCertificateKeyStoreSpi). SaseApplication registers it when the
 * class loads.
 */
public class LocalCertificateKeyStoreProvider extends Provider {

    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", 1.0, "KeyStore provider for local certificates");
        put("KeyStore.LocalCertificateStore", LocalCertificateKeyStoreSpi.class.getName());
    }
}
