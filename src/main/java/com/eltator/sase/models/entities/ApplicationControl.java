package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * Client policy the portal sends with an enterprise profile.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApplicationControl {

    @Setter
    private boolean alwaysOn;

    @Setter
    private AlwaysConnected alwaysConnected;

    @Setter
    private boolean rememberCredential;

    private boolean ipStickiness;

    private String logoUrl;

    /**
     * Host of the password-reset service.
     */
    private String changePasswordUrl;

    /**
     * Profile lifetime in minutes, after which the profile is synced again.
     */
    private Long lifetime;

    /**
     * Days before password expiry from which the user is warned.
     */
    private Integer passwordExpiryWarning;

    private TunnelMonitoring tunnelMonitoring;

    private boolean autoDisconnect;

    /**
     * Minutes.
     */
    private int autoDisconnectInterval;

    private boolean editGateway;

    private boolean customGateway;

    private int maxGateway;

    private String trustedNetworkHostname;
}
