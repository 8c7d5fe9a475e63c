package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;

/**
 * A server notification pushed over the WebSocket.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Notifications {

    /**
     * "enabled" or "true" while the service is in maintenance.
     */
    private String maintenanceMode;

    private Reauth reauth;

    private String head;

    private String module;

    private String body;

    /**
     * Seconds as text.
     */
    private String timeout;

    private Metadata metadata;

    private Url url;

    /**
     * A request to sign in again.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Reauth {
        private String message;
    }

    /**
     * Notification links; ok is fetched when the notification is dismissed.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Url {
        private String ok;
    }
}
