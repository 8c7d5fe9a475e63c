package com.eltator.sase.enums;

/**
 * SSL tunnel transport, stored by name under pref_preferred_connection_type. The first value is
 * the default.
 */
public enum ConnectionType {
    DTLS, TLS
}
