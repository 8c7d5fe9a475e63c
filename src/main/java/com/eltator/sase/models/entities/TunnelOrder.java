package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Order in which tunnel types are tried: names (e.g. "DTLS", "TLS") and scored items.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class TunnelOrder {

    private List<String> tunnelPriorityList;

    @Setter
    private List<TunnelOrderItem> tunnelOrderItemList;
}
