package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;

/**
 * A tunnel type with its score; higher scores are tried first, ties go to the last connected.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class TunnelOrderItem {

    private Double score;

    private boolean lastConnected;

    /**
     * Tunnel type, e.g. "DTLS", "TLS" or "IPSEC".
     */
    private String type;
}
