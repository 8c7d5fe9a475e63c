package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;

/**
 * A gateway node: its WAN addresses and the domains it serves.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Node {

    private WanAddresses wanAddresses;

    private Domains domains;

    /**
     * Used when domains is empty.
     */
    private String domain;

    /**
     * WAN addresses.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WanAddresses {
        private List<String> wanAddressList;
    }

    /**
     * Domain names.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Domains {
        private List<String> domainList;
    }
}
