package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * One gateway of an enterprise profile, with its hosts, tunnel settings and traffic steering.
 * Its UUID names the VPN profile built from it.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Gateway {

    @Setter
    private String name;

    @Setter
    private UUID uuid;

    /**
     * Higher is preferred.
     */
    private int priority;

    private boolean hotStandby;

    @Setter
    private boolean userCreatedGateway;

    @Setter
    private boolean userAdded;

    @Setter
    private String host;

    @Setter
    private Hosts hosts;

    @Setter
    private String servicePort;

    @Setter
    private String previousTunnelIp;

    private String ipsecProfileId;

    @Setter
    private String caCertificate;

    private String clientAuthType;

    /**
     * The host chosen by optimal-host detection.
     */
    @Setter
    private String finalOptimalHostMatched;

    @Setter
    private CaptivePortal captivePortal;

    private Authentication authentication;

    private Proposal ike;

    private Proposal ipsec;

    private SslSettings dtls;

    private SslSettings tls;

    @Setter
    private DomainNameServers domainNameServers;

    @Setter
    private TrafficSteering trafficSteering;

    @Setter
    private TunnelOrder tunnelOrder;

    private Groups groups;

    private GatewayApplicationControl gatewayApplicationControl;

    /**
     * Certificates for authenticating the gateway.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Authentication {
        private String caCertificate;
        private String certificate;
    }

    /**
     * IKE or IPsec proposal: transform e.g. "aes128_sha256" (IKE) or "esp_aes128_sha256" (IPsec),
     * pfsGroup e.g. "modp2048", lifetime in seconds as text.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Proposal {
        private String lifetime;
        private String transform;
        private String pfsGroup;
        @Setter(lombok.AccessLevel.NONE)
        private String version;
    }

    /**
     * DTLS or TLS tunnel settings.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SslSettings {
        private String maxVersion;
        private String minVersion;
        private String port;
        private String profileId;
        private CipherSuites cipherSuites;
    }

    /**
     * The groups this gateway belongs to.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Groups {
        private List<Group> groupList;
    }

    /**
     * Per-gateway user rights.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GatewayApplicationControl {
        /**
         * "true" when the user may delete the gateway.
         */
        private String deleteGateway;
    }
}
