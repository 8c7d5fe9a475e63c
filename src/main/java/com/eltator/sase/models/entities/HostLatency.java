package com.eltator.sase.models.entities;

import lombok.Getter;
import lombok.Setter;

/**
 * A host, one of its addresses and its measured average round-trip time.
 */
@Getter
@Setter
public class HostLatency {

    private String ip;

    private String host;

    /**
     * Milliseconds.
     */
    private Double avgLatency;

    private boolean hostValidated;
}
