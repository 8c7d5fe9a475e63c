/*
 * Wraps the list of gateway nodes, each with WAN addresses and served domains.
 */
package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;

/**
 * A list of gateway nodes.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Nodes {

    private List<Node> nodeList;
}
