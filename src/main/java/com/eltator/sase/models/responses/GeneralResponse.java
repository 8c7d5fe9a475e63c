package com.eltator.sase.models.responses;

import com.eltator.sase.models.entities.Capabilities;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;

/**
 * XML reply of the portal and gateway actions (discover, preregister, register, OTP, keepalive,
 * prelogin redirects); each action fills only its own elements.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeneralResponse {

    private String requestID;

    /**
     * True when the user must sign in again.
     */
    private boolean reauth;

    private String message;

    private boolean onTrustedNetwork;

    private boolean oneTimePassword;

    private String cookie;

    private String tunnelPassword;

    private Capabilities.TimeBasedOtp timeBasedOtp;

    private Redirect preRegister;

    private Redirect deviceIDRequest;

    private Redirect preLogin;

    /**
     * OTP flags of API v1 replies.
     */
    private OtpMethods register;

    /**
     * OTP flags of API v2 replies, with the discovered ISP and public address.
     */
    private Capabilities capabilities;

    private OtpGen otpGen;

    private KeepAlive keepAlive;

    /**
     * Where to continue: a browser sign-in location, the session UUID and the sign-in method.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Redirect {
        private String uuid;
        private String location;
        private String method;
    }

    /**
     * Which one-time codes a login needs.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OtpMethods {
        private boolean oneTimePassword;
        private Capabilities.TimeBasedOtp timeBasedOtp;
    }

    /**
     * The id of a one-time code just sent, passed back when verifying it.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OtpGen {
        private String uid;
    }

    /**
     * Keepalive result: 200 still connected, 403 reconnect.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class KeepAlive {
        private int code;
    }
}
