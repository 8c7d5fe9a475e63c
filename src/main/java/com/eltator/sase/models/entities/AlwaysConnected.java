package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * Always-on policy: whether and after how long the user may disconnect, and the fail mode while
 * the tunnel is down.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlwaysConnected {

    @Setter
    private boolean allowDisconnect;

    /**
     * Seconds; 0 means unset.
     */
    @Setter
    private long disconnectInterval;

    /**
     * A FailMode name, "Open" or "Close".
     */
    @Setter
    private String failMode;

    private FailModeOverride failModeOverride;

    /**
     * How long a fail-open override lasts.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FailModeOverride {
        /**
         * Seconds; 0 means unset.
         */
        private long interval;
    }
}
