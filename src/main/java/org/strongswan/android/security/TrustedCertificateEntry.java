package org.strongswan.android.security;

import java.security.cert.X509Certificate;

/**
 * A CA certificate as listed to the user, with whether the user trusts it.
 */
public class TrustedCertificateEntry {

    private final X509Certificate mCert;
    private final boolean mTrusted;

    /**
     * @param alias the certificate's alias in its store, or null for one not (yet) stored; it is
     *              not kept, as entries are told apart by their certificate
     */
    public TrustedCertificateEntry(String alias, X509Certificate cert, boolean trusted) {
        mCert = cert;
        mTrusted = trusted;
    }

    public X509Certificate getCertificate() {
        return mCert;
    }

    public boolean isTrusted() {
        return mTrusted;
    }
}
