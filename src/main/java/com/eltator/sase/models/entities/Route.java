package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A route prefix (e.g. "10.0.0.0/8") and its metric.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Route {

    @Setter
    private String prefix;

    @Setter
    private String metric;
}
