package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An enterprise profile: read from the portal's XML reply (GeneralUtils.parseXml) and stored as
 * Gson JSON by EnterpriseDao. Property names are the XML element names and the JSON keys.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Enterprise {

    @Setter
    private String enterpriseName;

    @Setter
    private String serverUrl;

    @Setter
    private String publicIp;

    @Setter
    private String isp;

    /**
     * API version as decimal text, e.g. "2.0"; read through GeneralUtils.parseIntRoundDown.
     */
    private String version;

    @Setter
    private String cookie;

    /**
     * The reply XML this profile was parsed from.
     */
    @Setter
    private String rawXmlData;

    /**
     * Epoch milliseconds of the last profile sync.
     */
    @Setter
    private Long lastProfileSync;

    @Setter
    private EIPAgentProfile eipAgentProfile;

    @Setter
    private boolean alwaysONEnabledInPortal;

    @Setter
    private boolean userModifiedAlwaysOn;

    @Setter
    private ConnectionInfo lastConnectionInfo;

    private Gateways gateways;

    private User user;

    private ApplicationControl applicationControl;

    /**
     * The enterprise's gateways.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Gateways {
        private List<Gateway> gatewayList;
    }

    /**
     * The registered user.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class User {
        private String name;
        @Setter
        private String password;
        private String regToken;
        /**
         * Expiry date text, read by PasswordExpiryUtils.calculateDaysUntilExpiry.
         */
        private String passwordExpires;
        private boolean changePassword;
    }
}
