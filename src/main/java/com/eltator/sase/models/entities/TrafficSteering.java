package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Split tunnelling: routes sent through the tunnel and apps included in or excluded from it.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrafficSteering {

    @Setter
    private boolean splitTunnel;

    @Setter
    private Routes routes;

    private AppSelection includeApplication;

    private AppSelection excludeApplication;

    /**
     * A list of applications.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppSelection {
        private List<Application> applicationList;
    }
}
