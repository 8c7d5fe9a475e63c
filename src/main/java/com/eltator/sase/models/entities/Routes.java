/*
 * Wraps a settable list of Route entries, each a prefix with its metric.
 */
package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Routes sent through the tunnel.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Routes {

    private List<Route> routeList;
}
