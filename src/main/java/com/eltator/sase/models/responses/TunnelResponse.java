package com.eltator.sase.models.responses;

import com.eltator.sase.models.entities.Redirection;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * XML reply of a gateway login or prelogin: session credentials, trusted-network flag, keepalive
 * period and optimal-gateway candidates. Also stored inside ConnectionInfo.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class TunnelResponse {

    private boolean trustedNetwork;

    /**
     * Seconds as text.
     */
    private String keepaliveInterval;

    @Setter
    private String cookie;

    private String sessionToken;

    private String tunnelPassword;

    private Redirection redirection;

    private GeneralResponse.OtpMethods login;

    private GeneralResponse.OtpMethods preLogin;
}
