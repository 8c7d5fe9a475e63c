package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A search domain and the name servers that resolve it.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DomainNameServer {

    /**
     * May be null or the text "(null)".
     */
    @Setter
    private String searchDomain;

    @Setter
    private Nameservers nameservers;
}
