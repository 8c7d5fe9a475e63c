package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * Tunnel health-check policy: hosts probed through the tunnel and the probe timing.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class TunnelMonitoring {

    @Setter
    private boolean tunnelMonitorStatus;

    /**
     * Seconds between probes.
     */
    private long interval;

    /**
     * Seconds between retries after a failed probe.
     */
    private long retryInterval;

    private long retryCount;

    private Hosts hosts;
}
