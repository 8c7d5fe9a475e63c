package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;

/**
 * What the server offers this client (API v2 replies): posture upload, OTP kinds, and the
 * client's ISP and public address as the server sees them.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Capabilities {

    private boolean eipSupport;

    private boolean oneTimePassword;

    private TimeBasedOtp timeBasedOtp;

    private String isp;

    private String publicIpAddress;

    private String preferredIKEIDType;

    /**
     * Time-based OTP: whether it is on, the enrolment URI and the mail it goes to.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TimeBasedOtp {
        private boolean status;
        private String uri;
        private String email;
    }
}
