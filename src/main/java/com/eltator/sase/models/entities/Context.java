package com.eltator.sase.models.entities;

import lombok.Getter;
import lombok.Setter;

/**
 * Posture-profile report context: times, client version and device addresses.
 */
@Setter
public class Context {

    /**
     * Epoch milliseconds as text.
     */
    private String generationTime;

    /**
     * Epoch milliseconds as text.
     */
    private String reportTime;

    @Getter
    private String vsacVersion;

    @Getter
    private String deviceTunnelIP;

    @Getter
    private String deviceMac;
}
