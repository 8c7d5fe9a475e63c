/*
 * Holds the gateway's DNS entries as one settable list; unknown JSON properties are skipped when
 * reading.
 */
package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The gateway's DNS entries.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class DomainNameServers {

    private List<DomainNameServer> domainNameServerList;
}
