package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;

/**
 * Gateway nodes the login reply proposes for optimal-gateway probing.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Redirection {

    private Nodes nodes;
}
