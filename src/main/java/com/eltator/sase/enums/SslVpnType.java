package com.eltator.sase.enums;

/**
 * SSL tunnel protocol; its version is the type number passed to the native tunnel start.
 */
public enum SslVpnType {
    SSL_VPN_DTLS_1_2(1), SSL_VPN_TLS_1_2(2);

    private final int version;

    SslVpnType(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
