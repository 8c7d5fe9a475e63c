package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * The gateway's portal URL and its CA certificate.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CaptivePortal {

    @Setter
    private String url;

    private String caCertificate;
}
