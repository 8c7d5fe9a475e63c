package com.dorroria.data.vpnprofile;

/**
 * Authentication type of a VPN profile. The app builds every gateway profile, and the blocking
 * profile, as IKEv2 with EAP.
 */
public enum VpnType {
    IKEV2_EAP
}
