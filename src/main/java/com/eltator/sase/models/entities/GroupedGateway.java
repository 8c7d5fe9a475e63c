package com.eltator.sase.models.entities;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Gateways gathered under one group, built by EnterpriseDao; its priority is the highest of its
 * gateways'.
 */
@Getter
@Setter
public class GroupedGateway {

    private String name;

    private List<Gateway> gatewayList;

    private int priority;

    private String host;

    private boolean group;
}
